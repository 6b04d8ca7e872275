/*
 * Command-sender tool whose only own job is to build the performance monitor command line from the
 * -c option. The text is the PERFORMANCE_MONITOR command name, a space and the upper-cased value.
 * Connection options listed in the usage text are not parsed here.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Command;
import com.brirodor.shared.configuration.ConfigurationException;

public class PerformanceMonitorController extends AbstractCommandSenderTool {

    //=========================================================================
    // M e t h o d s

    public static void main(String[] args) {
        main(PerformanceMonitorController.class, args);
    }

    @Override
    protected String createCommand(String[] args) throws ConfigurationException {

        String cmd = null;

        // Process command line arguments.
        if (args != null) {
            for (String arg : args) {
                // Arguments without a leading dash or shorter than two characters are skipped
                // silently, as are option letters other than 'c'.
                if (arg.length() < 2 || arg.charAt(0) != '-') {
                } else {
                    char par = arg.charAt(1);
                    String val = arg.substring(2);
                    switch (par) {
                        case 'c':
                            // Upper-casing happens before trimming, so "-c start " yields "START".
                            // If -c occurs twice, the last one wins.
                            cmd = SysTool.trim2Null(val.toUpperCase());
                            if (cmd == null) {
                                // A bare "-c" gives an empty value, which trim2Null turns into
                                // null, so it is rejected here.
                                throw new ConfigurationException("invalid parameter -c<Command>: (no value)");
                            }
                            break;
                    }
                }
            }
        }
        if (cmd == null) {
            throw new ConfigurationException("missing mandatory parameter -c<Command>");
        }

        // For "-cstop" the result is the PERFORMANCE_MONITOR name followed by " STOP".
        return Command.PERFORMANCE_MONITOR.getName() + " " + cmd;
    }

    @Override
    protected void printUsage() {
        logInfo("Sends a START or STOP command to the PerformanceMonitor.");
        logInfo();
        logInfo("java -classpath \"lib/rss.jar\" " + getClass().getName() + " [-h<Host>] -p<Port> [-t<Timeout>] [-u<UseSSL>] [-e<EotByte>] -c<Command>");
        logInfo();
        logInfo("<Host>    = Name or IP address of the machine on which BriroDor-Server is running (default=localhost).");
        logInfo("<Port>    = CommandReceiver port of BriroDor-Server.");
        logInfo("<Timeout> = Time in milliseconds the program waits for response. '0' means wait infinite. If the parameter is omitted the program does not wait for a response.");
        logInfo("<UseSSL>  = If true, the connection with BriroDor-Server's CommandReceiver will be a SSL connection.");
        logInfo("<EotByte> = Byte used as EOT (End Of Transmission) signal. An EOT is needed if UseSSL = true. It has to be given by its hexadecimal code value. The value range is 0x00 to 0xFF.");
        logInfo("<Command> = The command that shall be send. This could be START or STOP.");
    }
}
