/*
 * Prints a reference of all LogCode values, grouped under a banner with their LogModule
 * description, with format placeholders shown as "???". Arguments are ignored.
 */
package com.brirodor.server.tools;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogModule;
import com.brirodor.shared.configuration.ConfigurationException;

public class MessageReference extends AbstractTool {

    //**********************************************************************************************
    // M e t h o d s

    public static void main(String... args) {
        main(MessageReference.class, args);
    }

    @Override
    protected void printUsage() {
        // Nothing else to do.
    }

    @Override
    protected void execute(String[] args) throws ConfigurationException, ExecutionException {
        LogCode[] logCodes = LogCode.values();
        LogModule logModule = null;
        // A banner is printed whenever the module differs from the previous code's, so codes of
        // one module appearing in two separate runs get two banners.
        for (LogCode logCode : logCodes) {
            if (logModule != logCode.getLogModule()) {
                logModule = logCode.getLogModule();
                System.out.println();
                System.out.println("*********************************************************************************************");
                System.out.println("*** " + logModule.getDescription());
                System.out.println("*********************************************************************************************");
                System.out.println();
            }
            // "%,d" is not a substring of "%d", so all three replacements are needed; none of the
            // patterns contains regex metacharacters.
            System.out.println(logCode.toString().replaceAll("%s", "???").replaceAll("%d", "???").replaceAll("%,d", "???"));
        }
    }
}
