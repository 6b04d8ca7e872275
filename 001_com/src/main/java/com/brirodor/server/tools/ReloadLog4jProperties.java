/*
 * Command-sender tool that always sends the RELOAD_LOG4J_PROPERTIES command. createCommand ignores
 * its arguments, and printUsage lists the connection options that the tool itself does not parse.
 */
package com.brirodor.server.tools;

import com.brirodor.server.core.Command;
import com.brirodor.shared.configuration.ConfigurationException;

public final class ReloadLog4jProperties extends AbstractCommandSenderTool {

    //----------------------------------------------------------------------
    // M e t h o d s

    public static void main(String[] args) {
        main(ReloadLog4jProperties.class, args);
    }

    @Override
    protected String createCommand(String[] args)
            throws ConfigurationException {
        // The arguments play no part in the command text; only the command name is sent.
        return Command.RELOAD_LOG4J_PROPERTIES.getName();
    }

    @Override
    protected void printUsage() {
        logInfo("Reloads the logging configuration from the log4j.properties file.");
        logInfo();
        logInfo("java -classpath \"lib/rss.jar\" " + getClass().getName()
                + " [-h<Host>] -p<Port> [-t<Timeout>] [-u<UseSSL>] [-e<EotByte>]");
        logInfo();
        logInfo("<Host>    = Name or IP address of the machine on which BriroDor-Server is running (default=localhost).");
        logInfo("<Port>    = CommandReceiver port of BriroDor-Server.");
        logInfo("<Timeout> = Time in milliseconds the program waits for response. '0' means wait infinite. If the parameter is omitted the program does not wait for a response.");
        logInfo("<UseSSL>  = If true, the connection with BriroDor-Server's CommandReceiver will be a SSL connection.");
        logInfo("<EotByte> = Byte used as EOT (End Of Transmission) signal. An EOT is needed if UseSSL = true. It has to be given by its hexadecimal code value. The value range is 0x00 to 0xFF.");
    }

}
