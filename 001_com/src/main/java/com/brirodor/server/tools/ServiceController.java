package com.brirodor.server.tools;

import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Sends a command to a service of BriroDor-Server.
 */
public class ServiceController 
extends AbstractCommandSenderTool {

    /**
     * Starts the ServiceController tool. This tool supports the following command line parameters:
     * 
     * <ul>
     *  <li>-h<Host> (Name or IP address of the machine on which BriroDor-Server is running (default=localhost);</li>
     *  <li>-p<Port> -  (CommandReceiver port of BriroDor-Server);</li> 
     *  <li>-t<Timeout> (Time in milliseconds the program waits for response. '0' means wait infinite. If the parameter is omitted the program does not wait for a response);</li> 
     *  <li>-u<UseSSL> (If true, the connection with BriroDor-Server's CommandReceiver will be a SSL connection);</li> 
     *  <li>-e<EotByte> (Byte used as EOT (End Of Transmission) signal. An EOT is needed if UseSSL = true. It has to be given by its hexadecimal code value. The value range is 0x00 to 0xFF);</li>
     *  <li>-c<Command> (The command that shall be send to the service. This could be START, PAUSE, RESUME or STOP);</li>
     *  <li>-s<Service> (Name of the service that shall receive the command).</li>
     * </ul>
     * 
     * @param args command line arguments 
     */
    public static void main(final String[] args) {
        main(ServiceController.class, args);
    }

    /**
     * Convenience method for sending a stop command to a component.
     * 
     * @param port Command port of the component.
     * @param service Name of the service.
     * @param timeout Time to wait after command is sent for an answer of the component.
     * @throws ConfigurationException if the parameters are invalid
     * @throws AbstractTool.ExecutionException if sending the command fails
     */
    public static void stopService(final int port, 
            final String service, 
            final long timeout) 
    throws ConfigurationException, AbstractTool.ExecutionException {
        
        // Always targets localhost. The timeout is passed as -t in milliseconds, where 0 means
        // wait without limit. execute is called directly, so ConfigurationException and
        // ExecutionException reach the caller.
        final String host = "localhost";
        final String command = "STOP";

        new ServiceController().execute(new String[] {"-h" + host, 
                "-p" + port, 
                "-s" + service, 
                "-c" + command, 
                "-t" + timeout});
    }

    /**
     * Convenience method for sending a start command to a component.
     * 
     * @param port Command port of the component.
     * @param service Name of the service.
     * @param timeout Time to wait after command is sent for an answer of the component.
     * @throws ConfigurationException if the parameters are invalid
     * @throws AbstractTool.ExecutionException if sending the command fails
     */
    public static void startService(final int port, 
            final String service, 
            final long timeout) 
    throws ConfigurationException, AbstractTool.ExecutionException {
        
        // Same as stopService apart from the command sent.
        final String host = "localhost";
        final String command = "START";

        new ServiceController().execute(new String[] {"-h" + host, 
                "-p" + port, 
                "-s" + service, 
                "-c" + command, 
                "-t" + timeout});
    }
    
    /**
     * Convenience method for sending a restart command to a component.
     * 
     * @param port Command port of the component.
     * @param service Name of the service.
     * @param timeout Time to wait after command is sent for an answer of the component.
     * @throws ConfigurationException if the parameters are invalid
     * @throws AbstractTool.ExecutionException if sending the command fails
     */
    public static void restartService(final int port, 
            final String service, 
            final long timeout) 
    throws ConfigurationException, AbstractTool.ExecutionException {
        
        final String host = "localhost";
        // RESTART is sent as given, because createCommand does not check the command against a
        // list.
        final String command = "RESTART";

        new ServiceController().execute(new String[] {"-h" + host, 
                "-p" + port, 
                "-s" + service, 
                "-c" + command, 
                "-t" + timeout});
    }



    @Override
    protected String createCommand(final  String[] args) throws ConfigurationException {
        
        // Options other than -c and -s are skipped here, and a repeated option keeps its last
        // value. An empty value such as "-c" yields "" rather than null, so it passes the checks
        // below.
        String command = null;
        String service = null;

        if (args != null) {
            for (final String arg : args) {
                if (arg.length() >= 2 && arg.charAt(0) == '-') {
                    final char parameter = arg.charAt(1);
                    final String value = arg.substring(2);

                    switch (parameter) {
                    case 'c':
                        command = value;
                        break;
                    case 's':
                        service = value;
                        break;
                    default:
                    }
                }
            }
        }
        
        if (command == null) {
            throw new ConfigurationException("missing mandatory parameter -c<Command>");
        }
        if (service == null) {
            throw new ConfigurationException("missing mandatory parameter -s<Service>");
        }
        
        // For example, -cSTOP -sImport gives "ServiceController STOP Import". The parts are
        // separated by spaces, so a space inside a value cannot be told apart from a separator.
        return "ServiceController " + command + " " + service;
    }

    @Override
    protected void printUsage() {
        logInfo("Sends a START, STOP or RESTART command to a service.");
        logInfo();
        logInfo("java -classpath \"lib/rss.jar\" " + getClass().getName() 
                + " [-h<Host>] -p<Port> [-t<Timeout>] [-u<UseSSL>] [-e<EotByte>] -c<Command> -s<Service>");
        logInfo();
        logInfo("<Host>    = Name or IP address of the machine on which BriroDor-Server is running (default=localhost).");
        logInfo("<Port>    = CommandReceiver port of BriroDor-Server.");
        logInfo("<Timeout> = Time in milliseconds the program waits for response. '0' means wait " 
                + "infinite. If the parameter is omitted the program does not wait for a response.");
        logInfo("<UseSSL>  = If true, the connection with BriroDor-Server's CommandReceiver will be a SSL connection.");
        logInfo("<EotByte> = Byte used as EOT (End Of Transmission) signal. An EOT is needed if UseSSL = true. " 
                + "It has to be given by its hexadecimal code value. The value range is 0x00 to 0xFF.");
        logInfo("<Command> = The command that shall be send to the service. This could be START, PAUSE, RESUME or STOP.");
        logInfo("<Service> = Name of the service that shall receive the command.");
    }
}
