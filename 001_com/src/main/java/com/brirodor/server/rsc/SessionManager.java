package com.brirodor.server.rsc;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.elsatra.terminatable.Terminator;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.net.RssServerSocket;
import com.brirodor.server.rsc.protocol.Protocol;
import com.brirodor.server.rsc.user.UserManagement;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

/**
 * This singleton manages all sessions to the command line.
 * </p>
 * There are two ways to access the command line: <br/>
 * - via a Socket => use of the class {@link RssServerSocket} <br/>
 * - via an application (internally) => use the methods {@link #connect(InputStream, OutputStream)} and
 * {@link #disconnect(String)}
 */
public final class SessionManager extends Thread {

  private static final Logger LOG = Logger.getLogger(SessionManager.class);

  private static final int DEF_MAX_SESSION_IDLE_TIME = 0;

  private static SessionManager sInstance = null;

  /**
   * Creates the singleton only when the "Client" section exists and Port is above zero, so Port 0
   * leaves the server without a client listener. An IOException or ConfigurationException from
   * setup is only logged, and getInstance() then returns null.
   */
  public static synchronized void startup(final Profile profile) throws ConfigurationException, InterruptedException {
    // This is only checked when assertions are enabled. Otherwise a second call replaces the
    // running instance without terminating it.
    assert sInstance == null;

    final String section = "Client"; //$NON-NLS-1$
    if (profile.existsSection(section)) {
      final Configuration config = Configuration.valueOf(profile, section);
      final int port = config.getRequiredIntValue("Port"); //$NON-NLS-1$
      if (port < 0) { throw new ConfigurationException("invalid " + config.getParameter("Port") + ": " + port); }
      if (port > 0) {
        int maxSessionIdleTime = config.getValue("MaxSessionIdleTime", DEF_MAX_SESSION_IDLE_TIME);
        if (maxSessionIdleTime < 0) {
          throw new ConfigurationException("invalid " + config.getParameter("MaxSessionIdleTime") + ": " + maxSessionIdleTime);
        }

        if (maxSessionIdleTime != 0) {
          // Converts minutes to milliseconds for setSoTimeout, for example 5 becomes 300000. A
          // value of 0 is kept as 0, which means no idle timeout.
          maxSessionIdleTime = maxSessionIdleTime * 60 * 1000; // Configuration in minuten => umrechnen in mSecs
        }
        // If MaxTransferSize is not configured, the protocol's current limit is kept.
        Protocol.setMaxTransferSize(config.getValue("MaxTransferSize", Protocol.getMaxTransferSize()));

        try {
          UserManagement.initialize(profile);
          Commands.initialize(profile);
          sInstance = new SessionManager(config, maxSessionIdleTime);
          LOG.log(LogCode.SRV_0011, port);
        } catch (final IOException e) {
          LOG.log(LogCode.SRV_0013, port, SysTool.getStackTrace(e));
        } catch (final ConfigurationException e) {
          LOG.log(LogCode.SRV_0013, port, e.getMessage());
        }
      } // port > 0
    } // section does exist
  }


  public static synchronized SessionManager getInstance() {
    return sInstance;
  }


  /**
   * Calling this again does nothing. Commands are terminated only after the listener and local
   * sessions have been stopped.
   */
  public static synchronized void shutdown() {
    if (sInstance != null) {
      sInstance.terminate();
      sInstance = null;
      Commands.terminate();
    }
  }

  /** Instanzen von {@link Session} reagieren auf dieses Terminable und terminieren dann sich selbst. */
  private final Terminator mLocalConnectTerminator;
  /**
   * Access is guarded by the synchronized connect and disconnect methods.
   */
  private final Map<String, Session> mLocalConnectSessionMap;

  private final RssServerSocket mServerSocket;
  private final int mMaxSessionIdleTime;

  private SessionManager(final Configuration cfg, final int maxSessionIdleTime) throws IOException, ConfigurationException {
    // The thread name shows only the port when no BindAddress is set, otherwise address:port.
    super("ClientHandler: " + ((cfg.getTrimmedValue("BindAddress") == null) ? //$NON-NLS-1$ //$NON-NLS-2$
        cfg.getRequiredIntValue("Port") : cfg.getTrimmedValue("BindAddress") + ":" + cfg.getValue("Port", 0)));

    mLocalConnectTerminator = new Terminator();
    mLocalConnectSessionMap = new HashMap<String, Session>();
    mMaxSessionIdleTime = maxSessionIdleTime;
    mServerSocket = new RssServerSocket(cfg);
    // Accepting begins here, before startup() has assigned sInstance.
    start();
  }

  /**
   * Startet eine lokale Session auf den übergebenen Streams.
   * </p>
   * Um eine Console wieder zu schließen, muß {@link #disconnect(String)} aufgerufen werden.
   * 
   * @param in - Stream welcher für den Input benutzt wird.
   * @param out - Stream welcher für den Output benutzt wird.
   * @return Schlüssel der Session für {@link #disconnect(String)}, oder null bei einem Fehler
   */
  public synchronized String connect(final InputStream in, final OutputStream out) {

    Session session = null;

    try {
      // If Session creation throws, nothing is stored and null is returned.
      session = new Session(mLocalConnectTerminator, in, out);
      session.start();
      final String key = UUID.randomUUID().toString();
      mLocalConnectSessionMap.put(key, session);
      return key;
    } catch (final IOException e) {
      LOG.log(LogCode.SYS_0000_ERROR, e.getMessage());
    } catch (final ParserConfigurationException e) {
      LOG.log(LogCode.SYS_0000_ERROR, e.getMessage());
    }
    return null;
  }

  /** Schließt eine Console wieder, welche mittels {@link #connect(InputStream, OutputStream)} geöffnet wurde. */
  public synchronized void disconnect(final String key) {
    // An unknown key, or a key that was already disconnected, is ignored.
    final Session session = mLocalConnectSessionMap.remove(key);
    if (session != null) {
      session.terminate();
    }
  }

  @Override
  public void run() {

    final Terminator terminator = new Terminator();

    try {
      Socket clientSocket;
      while (true) {
        try {
          clientSocket = mServerSocket.accept();
          try {
            // The idle time is in milliseconds, and 0 blocks reads without limit.
            clientSocket.setSoTimeout(mMaxSessionIdleTime);
            final Session handler = new Session(terminator, clientSocket);
            handler.start();
          } catch (final IOException e) {
            LOG.log(LogCode.SYS_0000_ERROR, e.getMessage());
            closeClientSocket(clientSocket);
          } catch (final ParserConfigurationException e) {
            LOG.log(LogCode.SYS_0000_ERROR, e.getMessage());
            closeClientSocket(clientSocket);
          }
        } catch (final AccessControlException e) {
          LOG.log(LogCode.SYS_0000_WARN, e.getMessage());
        }
      }
    } catch (final SocketException e) {
      // Closing the socket in terminate() ends accept with this exception. The interrupt set just
      // before it suppresses the log, and this check also clears that flag.
      if (!Thread.interrupted()) {
        LOG.log(LogCode.DBG_INFO, "SocketException ... socket closed when .accept, exiting " + e.getMessage()); //$NON-NLS-1$
      }
    } catch (final IOException e) {
      LOG.log(LogCode.SYS_0000_ERROR, e.getMessage());
    } finally {
      Thread.interrupted(); // clear the Thread's interrupt flag
      try {
        if (!mServerSocket.isClosed()) {
          mServerSocket.close();
        }
      } catch (final IOException e) {
        LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(e));
      }
      // Ends every socket session, since they all share this terminator.
      terminator.terminateAll();
    } // finally
  }


  private static void closeClientSocket(final Socket socket) {
    try {
      socket.close();
    } catch (final IOException e) {
      LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(e));
    }
  }


  /**
   * The order matters. The interrupt comes first so run() recognises a deliberate close. Closing
   * the socket unblocks accept, and join waits for run() to finish before the local sessions are
   * terminated.
   */
  private void terminate() {
    this.interrupt();
    try {
      mServerSocket.close();
      this.join();
    } catch (final IOException e) {
      LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(e));
    } catch (final InterruptedException e) {
      throw new RuntimeException(e);
    }
    mLocalConnectTerminator.terminateAll();
  }

}
