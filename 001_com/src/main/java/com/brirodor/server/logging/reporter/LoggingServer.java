package com.brirodor.server.logging.reporter;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.elsatra.terminatable.Terminator;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/** Server waiting for Logging-Clients on its socket;
 * spawns a child Thread for each Logging-Client
 * for delegating the message sequence from the Socket to the Logger. */
public final class LoggingServer
    extends Thread
{

    private static final Logger LOG = Logger.getLogger(LoggingServer.class);

    // external interface

    /** starts a new instance of this class
     * if a listening port is configured. */
    public static synchronized void startup(final Profile config)
    {
        assert sInstance == null;

        final Configuration sect = Configuration.valueOf(config, "LoggingServer");
        try
        {
            final int listenOnPort = sect.getValue("Port", 0);
            if(listenOnPort > 0)
            {
                try
                {
                    final String bindAddr = sect.getTrimmedValue("BindAddress");
                    sInstance = new LoggingServer((bindAddr == null ? null : InetAddress.getByName(bindAddr)),
                                                  listenOnPort);
                    LOG.log(LogCode.SYS_0021, listenOnPort);
                }
                catch (IOException e)
                {
                    LOG.log(LogCode.SYS_0022, listenOnPort, e.getMessage());
                }
            }
        }
        catch(ConfigurationException e)
        {
            LOG.log(LogCode.SYS_0023, e.getMessage());
        }
    }

    /** terminate the Logging Server.
     * called on termination of the application. */
    public static synchronized void shutdown()
    {
        if(sInstance != null)
        {
            sInstance.terminate();
            sInstance = null;
        }
    }

    // implementation

    private static LoggingServer sInstance = null;

    private final Terminator mTerminator = new Terminator();

    /** Opens the ServerSocket (so that clients can connect)
     *  and starts accepting connections in this Thread. */
    public LoggingServer(final InetAddress addr, final int port)
        throws IOException // at creation of ServerSocket
    {
        super("Logging-Server");
        mReportServerSocket = new ServerSocket(port, 50, addr);
        start();
    }

    @Override
    public void run()
    {
        // subordinate Thread accepting connections
        try
        {
            while(true)
            {
                final Socket clientSocket = mReportServerSocket.accept();
                LOG.log(LogCode.DBG_INFO, "Logging-Client connected successfully");
                new LoggingServerClient(
                    "LoggingServer-Client",
                    clientSocket, mTerminator).start();
            }
        }
        catch(SocketException e)
        {
            if(!Thread.interrupted())
                throw new RuntimeException(e);
            //else: silent, was interrupted
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private final ServerSocket mReportServerSocket;

    public void terminate()
    {
        interrupt();
        try
        {
            mReportServerSocket.close();
            join();
        }
        catch (IOException e)
        {
            LOG.log(LogCode.DBG_ERROR, "while terminating LoggingServer: " + SysTool.getMessageOrStackTrace(e));
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            mTerminator.terminateAll();
        }
    }
}
