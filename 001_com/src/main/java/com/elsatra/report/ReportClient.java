package com.elsatra.report;

import com.elsatra.InternalObjectQueue;
import com.elsatra.MultiObjectQueue;
import com.elsatra.common.SysTool;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class ReportClient implements Runnable {
  private static final Logger LOG = Logger.getLogger(ReportClient.class);

  /**
   * Meldet sich beim lokal gestarteten ReportServer an.<br>
   *
   * Ist kein ReportServer gestartet, wird eine Exception geworfen.<br>
   *
   * Die Ausgaben werden als {@link ReportMessage}-Objekte an {@code receiver} weitergereicht.
   *
   * @param filterFactory filterFactory
   * @param receiver ReportMessages werden hierhin weitergereicht
   * @param show auszuwertende ReportMessage-Leveln, null entspricht allen
   * @param hide nicht auszuwertende ReportMessage-Leveln, null entspricht keine
   * @param threadName threadName to display in logging file and accessing this thread
   * @param firstId ID, ab der ReportMessages angefordert werden
   * @return gestarteter Client-Thread
   * @throws Exception Exception
   */
  public static Thread startClient(final ReportFilter.Factory filterFactory, final ReportReceiver receiver, final String show, final String hide, final String threadName,
      final long firstId) throws Exception {
    // ThreadName
    if (threadName == null) {
      throw new Exception("threadName: null. Client thread must have a name.");

    }
    // Report
    if (receiver == null) {
      throw new Exception("nothing to report");

    }
    // Server
    final ReportServer server = ReportServer.getInstance();
    if (server == null) {
      throw new Exception("no report server running");

    }

    final ReportClient client = new ReportClient(threadName, receiver, filterFactory, show, hide, firstId, null, server.getServerPort(), server.getTcpNoDelay(), server.getLogin());
    final Thread t = new Thread(client, threadName);
    t.start();

    client.waitUntilClientRun();
    if (client.mConnectMsg != null && client.mConnectMsg.length() > 0) {
      throw new Exception(client.mConnectMsg);

    }

    return t;
  }

  /**
   * Meldet sich an einem laufenden ReportServer an.<br>
   *
   * Schlägt die Anmeldung fehl, wird eine ReportException geworfen.<br>
   *
   * Die Ausgaben werden als {@link ReportMessage}-Objekte an {@code receiver} weitergereicht.
   *
   * @param filterFactory optional Filtervorgaben
   * @param serverHost ServerName des Report-Servers
   * @param serverPort Port des Report-Servers
   * @param username Username
   * @param password Password
   * @param receiver ReportMessages werden hierhin weitergereicht
   * @param show auszuwertende ReportMessage-Leveln, null entspricht allen
   * @param hide nicht auszuwertende ReportMessage-Leveln, null entspricht keine
   * @return gestarteter Client-Thread
   * @throws ReportException Exception
   * @throws InterruptedException InterruptedException
   */
  public static Thread startClient(final ReportFilter.Factory filterFactory,
      final String serverHost, final int serverPort, final String username, final String password, final ReportReceiver receiver, final String show, final String hide)
      throws ReportException, InterruptedException {
    if (receiver == null || serverHost == null || serverPort <= 0) {
      throw new ReportException("nothing to report");

    }

    final ReportClient client = new ReportClient("ReportClientExternal", receiver, filterFactory, show, hide, 0, serverHost, serverPort, false, new ReportLogin(username, password));
    final Thread t = new Thread(client, client.mName);
    t.start();

    client.waitUntilClientRun();
    if (client.mConnectMsg != null && client.mConnectMsg.length() > 0) {
      if ("invalid username/password".equals(client.mConnectMsg)) {
        throw new InvalidLoginException(client.mConnectMsg);
      }

      throw new ReportException(client.mConnectMsg);

    }

    return t;
  }

  private final Object        mClientRunMonitor = new Object();
  private boolean             mClientRunning    = false;
  private final String        mName;
  private final ReportReceiver mReportReceiver;
  private final ReportFilter.Factory mFilterFactory;
  private final String        mShow;
  private final String        mHide;
  private final long          mFirstId;
  private final String        mServerHost;
  private final int           mServerPort;
  private final boolean       mTcpNoDelay;
  private final ReportLogin   mReportLogin;
  private String              mConnectMsg       = null;

  private Socket              mSocket           = null;

  private ReportClient(final String name,
      final ReportReceiver receiver, final ReportFilter.Factory filterFactory, final String show, final String hide, final long firstId,
      final String serverHost, final int serverPort, final boolean tcpNoDelay, final ReportLogin login) {
    this.mName = name;
    this.mReportReceiver = receiver;
    this.mFilterFactory = filterFactory;
    this.mShow = show;
    this.mHide = hide;
    this.mFirstId = firstId;
    this.mServerHost = serverHost;
    this.mServerPort = serverPort;
    this.mTcpNoDelay = tcpNoDelay;
    this.mReportLogin = login;
  }

  @Override
  public void run() {
    final String name = Thread.currentThread().getName();
    Thread serverThread = null;
    MultiObjectQueue inQueue = null;
    MultiObjectQueue outQueue = null;
    ObjectInput in = null;
    try {
      final ReportServer server = ReportServer.getInstance();
      if (this.mServerHost == null) {
        if (server == null || !server.isServerRunning()) {
          return;

        }

        // lokaler Client
        inQueue = new MultiObjectQueue();
        outQueue = new MultiObjectQueue();
        serverThread = localConnect(this.mFilterFactory, inQueue, outQueue);
        in = new ReportInputStream(inQueue);

      } else {
        // TCP-Client
        try {
          this.mSocket = new Socket(this.mServerHost, this.mServerPort);
        } catch (final Exception e) {
          this.mConnectMsg = "could not connect to the server '" + this.mServerHost + "' on port " + this.mServerPort;
          throw e;

        }
        if (this.mSocket != null) {
          initSocketOptions(this.mSocket);

          try {
            // InputStream vor dem OutputStream öffnen
            in = new ObjectInputStream(this.mSocket.getInputStream());
          } catch (final StreamCorruptedException e) {
            this.mConnectMsg = "invalid stream from the server '" + this.mServerHost + "' on port " + this.mServerPort;
            notifyClientRun();
            throw new SocketException(e.getMessage());
          }
        }

      }

      if (in != null) {
        // Login-Kommando senden
        try {
          final ObjectOutput out;
          if (this.mSocket == null) {
            out = new ReportOutputStream(outQueue);

          } else {
            out = new ObjectOutputStream(this.mSocket.getOutputStream());

          }

          out.writeObject(new ReportCommand(this.mReportLogin, this.mFirstId, this.mShow, this.mHide));

        } catch (final Exception e) {
          this.mConnectMsg = "could not send login command: " + e.getMessage();
          notifyClientRun();
          throw e;

        }

        final ReportMessage message = (ReportMessage) in.readObject();
        String msg = null;
        if (message != null) {
          msg = (String) message.getMessage();
        }
        if (msg == null || msg.length() == 0) {
          // Login erfolgreich
          this.mConnectMsg = null;
          notifyClientRun();

          final Class<ReportMessage> tClass = ReportMessage.class;
          Object input = null;
          while ((server == null || server.isServerRunning()) && (this.mSocket != null || inQueue != null)
              && ((input = in.readObject()) != null)) {
            if (tClass.isAssignableFrom(input.getClass())) {
              this.mReportReceiver.reportReceiver((ReportMessage) input);

            }
          }

        } else {
          // Fehler
          this.mConnectMsg = msg;
          notifyClientRun();

        }

      } else {
        notifyClientRun();

      }

    } catch (final InterruptedIOException e) {
      LOG.debug("ReportClient " + name + " was interrupted while in a waiting state: " + e.getMessage());

    } catch (final EOFException e) {
      LOG.debug("ReportClient " + name + " was interrupted");

    } catch (final Throwable e) {
      e.printStackTrace();

    } finally {
      LOG.debug("ReportClient " + name + " stopped");

      if (this.mSocket != null) {
        try {
          this.mSocket.close();

        } catch (final IOException e) {
          LOG.debug(SysTool.getStackTrace(e));

        } finally {
          this.mSocket = null;

        }
      }

      if (this.mConnectMsg == null || this.mConnectMsg.length() <= 0) {
        this.mConnectMsg = "terminated";

      }
      notifyClientRun();

      if (serverThread != null) {
        serverThread.interrupt();
        try {
          serverThread.join();
        } catch (final InterruptedException e) {
          throw new RuntimeException(e);

        }
      }
    }
  }

  private Thread localConnect(final ReportFilter.Factory filterFactory, final InternalObjectQueue inQueue, final InternalObjectQueue outQueue) {
    final Thread t = new Thread(new ReportServerClientHandler(filterFactory, outQueue, inQueue), this.mName + "-LocalConnect");
    t.start();
    return t;
  }

  /**
   * Autorisierung wurde abgeschlossen.
   */
  private void notifyClientRun() {
    synchronized (this.mClientRunMonitor) {
      this.mClientRunning = true;
      this.mClientRunMonitor.notify();
    }
  }

  /**
   * Warten, bis Client-Objekt die Autorisierung abgeschlossen hat.
   */
  private void waitUntilClientRun() throws InterruptedException {
    synchronized (this.mClientRunMonitor) {
      while (!this.mClientRunning) {
        this.mClientRunMonitor.wait();

      }
    }
  }

  private void initSocketOptions(final Socket socket) {
    try {
      socket.setTcpNoDelay(this.mTcpNoDelay);

    } catch (final Throwable t) {
      // Abfangen, wenn Options nicht unterstützt werden!
      try {
        if (this.mTcpNoDelay != socket.getTcpNoDelay()) {
          LOG.debug("cannot change TCP_NODELAY to " + this.mTcpNoDelay);
        }
      } catch (final Throwable t2) {
        // Wird dieses Options nicht unterstützt, so auch diese Abfrage
      }
      return;
    }

    try {
      if (this.mTcpNoDelay != socket.getTcpNoDelay()) {
        LOG.debug("cannot change TCP_NODELAY to " + this.mTcpNoDelay);
      }
    } catch (final Throwable t) {
      // Wird dieses Options nicht unterstützt, so auch diese Abfrage
    }
  }
}
