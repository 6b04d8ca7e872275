package com.elsatra.report;

import com.elsatra.accessControl.AccessControl;
import com.elsatra.accessControl.AccessControlServerSocket;
import com.elsatra.common.SysTool;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * ReportServer class
 */

public class ReportServer implements Runnable {

    private static final Logger LOG = Logger.getLogger(ReportServer.class);

    static final String ENCODING = "UTF-8";

    private static ReportServer mInstance = null;

    static synchronized ReportServer getInstance() {
        return mInstance;
    }

    /**
     * Start the report server as a singleton.
     *
     * @param filterFactory   The factory to be used for filtering clients' output.
     * @param port            The port to wait for connections -- if this is not positive, then no server socket
     *                        will be opened.
     * @param serverIp        The address the server socket is bound to
     * @param acDefs          The Object that is used for Access Control
     * @param login           The user name clients must log in with
     * @param passwd          The password clients must log in with
     * @param optTcpNoDelayYN If true, report server is set with TCP_NODELAY option.  Otherwise no.
     * @return the started server
     * @throws IOException if the server socket cannot be opened
     */
    public static synchronized ReportServer startServer(ReportFilter.Factory filterFactory,
                                                        int port, InetAddress serverIp, AccessControl acDefs,
                                                        String login, String passwd, boolean optTcpNoDelayYN)
            throws IOException {
        assert (mInstance == null) : "ReportServer already running";
        mInstance = new ReportServer(filterFactory, port, serverIp, acDefs,
                login, passwd, optTcpNoDelayYN);
        return mInstance;
    }

    /**
     * Stop the report server singleton.
     */
    public static synchronized void stopServer() {
        if (mInstance != null) {
            mInstance.terminate();
            mInstance = null;
        }

        ReportServerClientHandler.clearMessages();
    }

    /**
     * Add a report message to the ReportServer. This can be called by any application class.
     */
    public static void send(Serializable message) {
        ReportServerClientHandler.sendMessage(new ReportMessage(message));
    }




    private final ReportLogin mReportLogin;
    private final ServerSocket mServerSocket;
    private final ReportFilter.Factory mFilterFactory;
    private final Thread mReportServerThread;
    private final int mServerPort;
    private final boolean mTcpNoDelay;
    private final AtomicBoolean mIsServerRunning = new AtomicBoolean();
    private final List<Thread> mClientThreads;


    /**
     * <p>
     * ReportServer constructor (one and only)
     * </p>
     *
     * @param filterFactory   The factory to be used to generate filters for clients' output control.
     * @param port            Port at which to open the server socket for connecting clients  -- if it is not
     *                        positive, then no server socket will be opened.
     * @param acDefs          The AccessControl that is used to limit access to this Object
     * @param optUseTcpNoDelay If true, report server socket is set with TCP_NODELAY option. Otherwise no.
     */
    private ReportServer(ReportFilter.Factory filterFactory, int port, InetAddress serverIpAdr,
                         AccessControl acDefs, String login, String passwd, boolean optUseTcpNoDelay)
            throws IOException {
        this.mFilterFactory = filterFactory;
        this.mServerPort = port;
        this.mReportLogin = new ReportLogin(login, passwd);
        this.mTcpNoDelay = optUseTcpNoDelay;



        if (this.mServerPort > 0) {
            this.mServerSocket = new AccessControlServerSocket(serverIpAdr, this.mServerPort, acDefs);
            this.mClientThreads = new ArrayList<>();
            this.mReportServerThread = new Thread(this, "ReportServer(" + this.mServerPort + ")");

            this.mIsServerRunning.getAndSet(true);
            this.mReportServerThread.start();
        } else { // do not open a server socket for incoming connections
            this.mServerSocket = null;
            this.mReportServerThread = null;
            this.mClientThreads = null;

            this.mIsServerRunning.getAndSet(true);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // RUNNER (SERVER SOCKET)
    //
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void run() {
        try {
            while (this.isServerRunning()) {
                try {
                    Socket sock = this.mServerSocket.accept();
                    this.initSocketOptions(sock);
                    if (this.isServerRunning()) {
                        Thread t = new Thread(
                                new ReportServerClientHandler(mFilterFactory, sock),
                                "ReportServer/ClientHandler for " + sock.getInetAddress());
                        t.setDaemon(true);
                        t.start();
                        this.mClientThreads.removeIf(th -> !th.isAlive());
                        this.mClientThreads.add(t);

                        LOG.debug("ReportClient connected to server");
                    }
                } catch (AccessControlException e) {
                    LOG.warn("Refused connection (ReportSocket): " + e.getMessage());
                } catch (SocketException e) {
                    if (!Thread.interrupted()) {
                        LOG.debug(SysTool.getStackTrace(e));
                    } else {
                        // interrupted by terminate(): leave the accept loop
                        break;
                    }
                } catch (Exception e) {
                    LOG.debug(SysTool.getStackTrace(e));
                }
            }

            LOG.debug("ReportServer terminated");
        } catch (Exception e) {
            LOG.debug(SysTool.getStackTrace(e));

        } finally {
            synchronized (this) {
                if (!this.mServerSocket.isClosed()) {
                    try {
                        this.mServerSocket.close();
                    } catch (IOException e) {
                        LOG.debug("io exception Report.run\n"
                                + SysTool.getStackTrace(e));
                    }
                }

                this.mIsServerRunning.set(false);
                for (Thread t : this.mClientThreads) {
                    t.interrupt();
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        LOG.debug(SysTool.getStackTrace(e));
                    }
                }
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////
    //
    // GETTERS
    //
    //////////////////////////////////////////////////////////////////////////

    boolean checkLogin(Object login) {
        return this.mReportLogin.equals(login);
    }

    ReportLogin getLogin() {
        return this.mReportLogin;
    }

    boolean isServerRunning() {
        return this.mIsServerRunning.get();
    }

    public int getServerPort() {
        return this.mServerPort;
    }

    boolean getTcpNoDelay() {
        return this.mTcpNoDelay;
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE METHODS
    //
    //////////////////////////////////////////////////////////////////////////

    /**
     * Stop the report server
     */
    private void terminate() {
        try {
            if (this.mReportServerThread != null) {

                this.mReportServerThread.interrupt();

                synchronized (this) {
                    if (!this.mServerSocket.isClosed()) {
                        this.mServerSocket.close();
                    }
                }

                this.mReportServerThread.join();
            }
        } catch (IOException e) {
            LOG.debug(SysTool.getStackTrace(e));
        } catch (InterruptedException iex) {
            throw new RuntimeException(iex);
        } finally {
            this.mIsServerRunning.set(false);
        }
    }

    /**
     * Sets the socket options.
     */
    private void initSocketOptions(Socket sock) {
        try {
            // Set NO_DELAY option
            sock.setTcpNoDelay(this.mTcpNoDelay);
        } catch (Throwable t) { // ignored
        }
        try {
            if (this.mTcpNoDelay != sock.getTcpNoDelay()) {
                LOG.debug("cannot change TCP_NODELAY to "
                        + this.mTcpNoDelay);
            }
        } catch (Throwable t) { // ignored
        }
    }

}
