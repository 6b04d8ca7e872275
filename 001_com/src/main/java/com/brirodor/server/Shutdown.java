package com.brirodor.server;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Command;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * issue a server shutdown signal to the RSS server
 *
 */
public final class Shutdown {

    public static final String SERVER_STOP_CMD = Command.STOP_SERVER.getName();

    public static void main( String[] args ) throws IOException {
        int exitCode = 0;
        try {
            System.out.println( "" );
            System.out.println( "********************************************" );
            System.out.println( "***            Example Corp              ***" );
            System.out.println( "***            Shutdown (v2)             ***" );
            System.out.println( "********************************************" );
            System.out.println( "" );
            printProperty( "java.class.version" );
            printProperty( "java.runtime.name" );
            printProperty( "java.runtime.version" );
            printProperty( "java.vm.name" );
            printProperty( "java.vm.version" );
            printProperty( "java.vm.info" );
            System.out.println( "" );
            // set defaults
            String host = "localhost";
            int port = -1;
            int timeout = -1;
            boolean ssl = false;
            Byte eotByte = null;

            // Unknown options and arguments that do not start with '-' are ignored, and a repeated
            // option keeps its last value. A non-numeric -p or -t throws ConfigurationException,
            // which leads to the usage text.
            if( args != null ) {
                for( String arg : args ) {
                    if( arg.length() >= 2 && arg.charAt( 0 ) == '-' ) {
                        char paramType = arg.charAt( 1 );
                        String paramValue = arg.substring( 2 );
                        switch( paramType ) {
                            case 'h': // host
                                host = paramValue;
                                break;
                            case 'p': // port
                                try {
                                    port = Integer.parseInt( paramValue );
                                } catch( NumberFormatException nfe ) {
                                    throw new ConfigurationException( "invalid parameter Port: " + paramValue );
                                }
                                break;
                            case 't': // timeout on command execution
                                try {
                                    timeout = Integer.parseInt( paramValue );
                                } catch( NumberFormatException nfe ) {
                                    throw new ConfigurationException( "invalid parameter Timeout: " + paramValue );
                                }
                                break;
                            case 'u': // use ssl
                                // Anything other than "true", in any case, means a plain TCP
                                // connection.
                                ssl = Boolean.parseBoolean( paramValue );
                                break;
                            case 'e': // eot byte
                                // Must be exactly "0x" plus two hex digits, e.g. -e0x04 gives 4.
                                // Values above 0x7F become negative bytes, e.g. 0xFF becomes -1,
                                // but write() still sends the low 8 bits, 0xFF.
                                if( paramValue.length() != 4 || !paramValue.startsWith( "0x" ) ) {
                                    throw new ConfigurationException(
                                        "invalid parameter EotByte (value must be in range 0x00 - 0xFF): " + paramValue );
                                }
                                try {
                                    eotByte = (byte)Integer.parseInt( paramValue.substring( 2 ), 16 );
                                } catch( NumberFormatException nfe ) {
                                    throw new ConfigurationException(
                                        "invalid parameter EotByte (value must be in range 0x00 - 0xFF): "
                                            + paramValue );
                                }
                                break;
                            default:
                                // ignore unknown startup parameters
                                break;
                        }
                    }
                }
            }

            // check mandatory
            if( port == -1 ) {
                // -1 is the unset marker, so -p-1 also counts as missing.
                throw new ConfigurationException( "missing mandatory parameter -p<Port>" );
            }
            exitCode = sendStop( host, port, timeout, ssl, eotByte );
        } catch( ConfigurationException ce ) {
            System.err.println( ce.getMessage() );
            System.err.println();
            printUsage();
            exitCode = 1;
        } catch( IOException ioe ) {
            System.err.println( SysTool.getMessageOrStackTrace( ioe ) );
            exitCode = 2;
        } catch( Throwable t ) {
            t.printStackTrace();
            exitCode = 2;
        } finally {
            // Always exits: 0 on success, 1 for an invalid or missing parameter with usage
            // printed, 2 for an I/O error, a timeout or a closed socket without exit code, 3 for a
            // nonzero or missing exit code byte.
            System.exit( exitCode );
        }
    }

    /**
     * Send a shutdown command to an RSS server. This method will not wait
     * until the server has finished the shutdown and terminated.
     *
     * @param host host where the server is running
     * @param port port of the RSS server to connect
     *
     * @return exit code of this method (0 is ok)
     * @throws IOException if shutting down the server or the connection to it fails
     */
    public static int sendStop( String host, int port ) throws IOException {
        // A timeout of -1 returns right after sending, without waiting for the server.
        return sendStop( host, port, -1, false, null );
    }

    /**
     * Send a shutdown command to an RSS server. This method will wait
     * until the server has finished the shutdown and terminated or timeout is
     * reached.
     *
     * @param host host where the server is running
     * @param port port of the RSS server to connect
     * @param timeout timeout before giving up, 0 for infinite
     *
     * @return exit code of this method (0 is ok)
     * @throws IOException if shutting down the server or the connection to it fails
     */
    public static int sendStop( String host, int port, int timeout ) throws IOException {
        // A negative timeout does not wait at all; 0 waits without limit.
        return sendStop( host, port, timeout, false, null );
    }

    /**
     * Send a shutdown command to an RSS server. Waits for the server's exit code
     * if timeout is 0 or greater.
     *
     * @param host host where the server is running
     * @param port port of the RSS server to connect
     * @param timeout timeout before giving up, -1 for no waiting, 0 for infinite
     * @param ssl use ssl connection
     * @param eotByte optional, end of transmission byte sent after the command if not null
     *
     * @return exit code of this method (0 is ok)
     * @throws IOException if shutting down the server or the connection to it fails
     */
    public static int sendStop( String host, int port, int timeout, boolean ssl, Byte eotByte ) throws IOException {
        int exitCode = 0;
        Socket connection = null;
        try {
            // connect
            if( ssl ) {
                // The handshake is forced before writing, so TLS failures surface here as
                // IOException; the JVM's default SSL settings are used.
                connection = SSLSocketFactory.getDefault().createSocket( host, port );
                final SSLParameters sslParams = ((SSLSocket)connection).getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm( "HTTPS" );
                ((SSLSocket)connection).setSSLParameters( sslParams );
                ((SSLSocket)connection).startHandshake();
            } else {
                connection = new Socket( host, port );
            }
            // send server stop command
            System.out.println( "initiating server shutdown ..." );

            OutputStream os = connection.getOutputStream();
            // The command bytes are sent without any terminator; the end is marked only by the
            // optional EOT byte and the half-close below.
            os.write( SERVER_STOP_CMD.getBytes( "UTF-8" ) );
            os.flush();

            if( eotByte != null ) {
                connection.getOutputStream().write( eotByte.byteValue() );
                connection.getOutputStream().flush();
            }

            try {
                // Half-closes the socket so the server sees end of input after the command. SSL
                // sockets throw UnsupportedOperationException here, which is why an EOT byte is
                // needed with SSL.
                connection.shutdownOutput();
            } catch( UnsupportedOperationException e ) {
                // nop
            }            
            
            // A negative timeout means send and return 0 without waiting; 0 waits without limit,
            // since setSoTimeout(0) disables the timeout; a positive value is in milliseconds.
            if( timeout >= 0 ) {
                // wait for responses from server
                System.out
                    .println( timeout == 0
                                            ? "waiting infinite for server shutdown..."
                                            : String.format( "waiting %,dms for server shutdown ...", timeout ) );
                connection.setSoTimeout( timeout );
                try {
                    InputStream is = connection.getInputStream();
                    // A single byte is read as the server's exit code. End of stream returns -1,
                    // which is printed and, like any nonzero code, gives exit code 3.
                    int c = is.read();
                    // print out response
                    System.out.println( "server shutdown finished with exit code: " + c );
                    if( c != 0 ) {
                        exitCode = 3;
                    }
                } catch( SocketTimeoutException ste ) {
                    System.out.println( String.format( "timeout %,dms reached", timeout ) );
                    exitCode = 2;
                } catch( SocketException se ) {
                    // input stream has been closed by remote server when socket was closed
                    System.out.println( "server shutdown finished without exit code" );
                    exitCode = 2;
                }
            }
        } finally {
            // Close errors are swallowed so that an IOException from sending is the one that
            // propagates.
            if( connection != null ) {
                try {
                    connection.close();
                } catch( Throwable t ) {
                    // ignore
                }
            }
        }
        return exitCode;
    }

    private static void printUsage() {
        System.err.println( "Signals a shutdown signal to a BriroDor-Server instance." );
        System.err.println();
        System.err.println(
            "java -classpath \"lib/rss.jar\" com.brirodor.server.Shutdown [-h<Host>] -p<Port> [-t<Timeout>] [-u<UseSSL>] [-e<EotByte>]" );
        System.err.println();

        System.err.println( "<Host>    = Name or IP address of the machine on which BriroDor-Server is running (default=localhost)." );
        System.err.println( "<Port>    = CommandReceiver port of BriroDor-Server." );
        System.err.println(
            "<Timeout> = Time in milliseconds the program waits for response. '0' means wait infinite. If the parameter is omitted the program does not wait for a response." );
        System.err.println(
            "<UseSSL>  = If true, the connection with BriroDor-Server's CommandReceiver will be a SSL connection." );
        System.err.println(
            "<EotByte> = Byte used as EOT (End Of Transmission) signal. An EOT is needed if UseSSL = true. It has to be given by its hexadecimal code value. The value range is 0x00 to 0xFF." );
    }

    private static void printProperty( String pKey ) {
        System.out.println( String.format( "%s = %s", pKey, System.getProperty( pKey ) ) );
    }

}
