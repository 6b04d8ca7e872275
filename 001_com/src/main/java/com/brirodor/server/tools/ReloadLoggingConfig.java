/*
 * Command-sender tool that always sends the LOGGING_CONFIG command, telling a server instance to
 * reload its logging configuration. createCommand ignores its arguments; the host, port and other
 * connection options in the usage text are not handled here.
 */
package com.brirodor.server.tools;

import com.brirodor.server.core.Command;
import com.brirodor.shared.configuration.ConfigurationException;

public class ReloadLoggingConfig extends AbstractCommandSenderTool {

    //=========================================================================
    // M e t h o d s

    public ReloadLoggingConfig() {
        super();
    }

    public static void main(String[] args) {
        main(ReloadLoggingConfig.class, args);
    }

    @Override
    protected String createCommand(String[] args) throws ConfigurationException {
        // The arguments are unused, so the command text is the same on every call.
        return Command.LOGGING_CONFIG.getName();
    }

    @Override
    protected void printUsage() {
        logInfo("Signals a BriroDor-Server instance to reload its logging configuration.");
        logInfo();
        logInfo("java -classpath \"lib/rss.jar\" " + getClass().getName() + " [-h<Host>] -p<Port> [-t<Timeout>] [-u<UseSSL>] [-e<EotByte>]");
        logInfo();
        logInfo("<Host>    = Name or IP address of the machine on which BriroDor-Server is running (default=localhost).");
        logInfo("<Port>    = CommandReceiver port of BriroDor-Server.");
        logInfo("<Timeout> = Time in milliseconds the program waits for response. '0' means wait infinite. If the parameter is omitted the program does not wait for a response.");
        logInfo("<UseSSL>  = If true, the connection with BriroDor-Server's CommandReceiver will be a SSL connection.");
        logInfo("<EotByte> = Byte used as EOT (End Of Transmission) signal. An EOT is needed if UseSSL = true. It has to be given by its hexadecimal code value. The value range is 0x00 to 0xFF.");
    }
}
