/*
 * Serves one report client: it reads a login command, replies with an empty message on success or
 * an error text on failure, then streams queued messages through the client's filter until the
 * thread or connection ends. Static state shared by all handlers holds a bounded history and the
 * list of streaming handlers. sendMessage appends to that history and pushes each message into
 * every handler's own queue, waking its thread. A handler works either over a socket with
 * class-checked deserialization, or over a pair of in-process queues.
 */
package com.elsatra.report;

import com.elsatra.InternalObjectQueue;
import com.elsatra.common.SysTool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * ReportServerClientHandler class
 */
class ReportServerClientHandler implements Runnable {

    private static final Logger LOG = Logger.getLogger(ReportServerClientHandler.class);

    static final String INVALID_LOGIN = "invalid username/password";

    private static final int LOGIN_TIMEOUT = 60000; // 1min authentication timeout
    private static final int MAX_LIST_SIZE = 100; // only keep the most recent 100 messages for newly connected clients

    /**
     * History for catching up new clients, in insertion order and guarded by its own monitor.
     */
    private static Deque<ReportMessage> sLastMessages = new LinkedList<>();
    private static List<ReportServerClientHandler> sClientList = new ArrayList<>(10);

    static void sendMessage(ReportMessage message) {
        // Messages built from a null payload are neither stored nor sent.
        if (message == null || message.getMessage() == null) return;
        synchronized (sLastMessages) {
            // With 100 stored, the oldest is dropped first, so the size stays 100.
            if (sLastMessages.size() == MAX_LIST_SIZE) {
                sLastMessages.removeFirst();
            }
            sLastMessages.add(message);
        }
        synchronized (sClientList) {
            int sz = sClientList.size();
            for (int i = 0; i < sz; i++) {
                ReportServerClientHandler srv = sClientList.get(i);
                // The lock order is sClientList, then the handler's queue; notify wakes that
                // handler's thread, which waits on the same monitor in run.
                synchronized (srv.mList) {
                    srv.mList.add(message);
                    srv.mList.notify();
                }
            }
        }
    }

    static void clearMessages() {
        synchronized (sLastMessages) {
            sLastMessages.clear();
        }
    }

    /**
     * Queues each stored message whose id is above firstMessageId, so a reconnecting client
     * receives only what it missed. For example, history ids 5 to 9 with firstMessageId 7 queue 8
     * and 9, and 0 replays everything. Registration follows, so later sendMessage calls also reach
     * this handler.
     */
    private static void addClient(ReportServerClientHandler srv, long firstMessageId) {
        synchronized (sLastMessages) {
            for (ReportMessage m : sLastMessages) {
                if (m != null && m.getId() > firstMessageId) {
                    srv.mList.add(m);
                }
            }
        }
        synchronized (sClientList) {
            sClientList.add(srv);
        }
    }

    private static boolean removeClient(ReportServerClientHandler srv) {
        synchronized (sClientList) {
            return sClientList.remove(srv);
        }
    }

    /**
     * Holds this handler's pending messages, filled by sendMessage and addClient and drained by
     * run; it is also the monitor used for wait and notify.
     */
    private final Deque<ReportMessage> mList = new LinkedList<>();



    private final ObjectInput mInput;
    private final Socket mClientSocket;
    private final ObjectOutput mOutput;

    private final ReportFilter.Factory mFilterFactory;

    /**
     * ReportClientHandler constructor (not accesible outside the package)
     */
    ReportServerClientHandler(ReportFilter.Factory fact, InternalObjectQueue in, InternalObjectQueue out) {
        assert (in != null && out != null);
        this.mFilterFactory = fact;
        this.mClientSocket = null;
        this.mOutput = new ReportOutputStream(out);
        this.mInput = new ReportInputStream(in);
    }

    /**
     * ReportClientHandler constructor (not accesible outside the package)
     *
     * @param sock The accepted socket connection
     * @throws IOException if the socket streams cannot be opened
     */
    ReportServerClientHandler(ReportFilter.Factory fact, Socket sock) throws IOException {
        this.mFilterFactory = fact;
        this.mClientSocket = sock;
        // The output header is flushed before the input stream is built, because the
        // ObjectInputStream constructor blocks until it reads the peer's header.
        this.mOutput = new ObjectOutputStream(this.mClientSocket.getOutputStream());
        this.mOutput.flush();
        this.mInput = new ObjectInputStream(this.mClientSocket.getInputStream()) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // A refused class fails the read with InvalidClassException, which run treats as a
                // failed login.
                if (!isAcceptedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "class not accepted");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy classes not accepted");
            }
        };
    }

    /**
     * Strips array dimensions, accepts primitive arrays and unwraps object element types, then
     * matches the package. For example, "[[Ljava.util.Date;" becomes java.util.Date and is
     * accepted. java.lang must match exactly, so its subpackages are refused, and a class with no
     * package is refused.
     */
    private static boolean isAcceptedClass(String name) {
        String n = name;
        boolean array = false;
        while (n.startsWith("[")) {
            n = n.substring(1);
            array = true;
        }
        if (array) {
            if (n.length() == 1) {
                return true; // array of primitives
            }
            if (n.startsWith("L") && n.endsWith(";")) {
                n = n.substring(1, n.length() - 1);
            }
        }
        int dot = n.lastIndexOf('.');
        String pkg = dot < 0 ? "" : n.substring(0, dot);
        return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.startsWith("java.util.")
                || pkg.equals("com.elsatra") || pkg.startsWith("com.elsatra.");
    }

    /**
     * This method is called as a new thread upon accepting a client socket connection on the report server.
     */
    @Override
    public void run() {
        try {
            boolean authorized;
            long firstId = 0;
            ReportFilter filter = null;
            try {
                // The login read is bounded by LOGIN_TIMEOUT, and the previous timeout is restored
                // afterwards.
                int socketTimeout = 0;
                if (this.mClientSocket != null) {
                    socketTimeout = this.mClientSocket.getSoTimeout();
                    this.mClientSocket.setSoTimeout(LOGIN_TIMEOUT); // 1min time out
                }
                ReportCommand command = (ReportCommand) this.mInput.readObject();
                // Any exception in this block, such as a timeout, a wrong command type or a
                // refused class, counts as a failed login.
                authorized = ReportServer.getInstance().checkLogin(command.getReportLogin());
                firstId = command.getFirstId();
                if (this.mClientSocket != null) {
                    this.mClientSocket.setSoTimeout(socketTimeout);
                }
                filter = mFilterFactory.newInstance(command.getShow(), command.getHide());
            } catch (Exception e) {
                authorized = false;
                LOG.debug("io exception authorization failed\n" + SysTool.getStackTrace(e));
            }

            String msg = "";
            if (!authorized) {
                msg = INVALID_LOGIN;
                LOG.debug(msg);
            }
            // The reply is always sent; after a refusal, the connection closes.
            this.sendMsg(new ReportMessage(msg));
            if (authorized) {
                addClient(this, firstId);
                try {
                    while (true) {
                        ReportMessage message;
                        synchronized (mList) {
                            // The loop re-checks after spurious wakeups. An interrupt ends the
                            // wait with InterruptedException, which stops this thread.
                            while (mList.size() == 0) {
                                mList.wait();
                            }
                            message = mList.removeFirst();
                        }
                        // Filtering and sending happen outside the lock, so a slow client does not
                        // block sendMessage; a null filter passes everything.
                        if (filter == null || filter.isValid(message)) {
                            this.sendMsg(message);
                        }
                    }
                } finally {
                    // Deregisters before the streams close, so sendMessage stops queuing for this
                    // handler.
                    removeClient(this);
                }
            }
        } catch (SocketException e) { // Connection has been lost
            LOG.debug("socket exception ClientHandler.run\n" + SysTool.getStackTrace(e));
        } catch (InterruptedIOException e) {
            LOG.debug("int. request Clienthandler.run\n" + SysTool.getStackTrace(e));
        } catch (InterruptedException e) {
            LOG.debug("The thread ReportClientHandler was interrupted while in a waiting state: " + e.getMessage());
        } catch (Exception e) {
            LOG.debug(SysTool.getStackTrace(e));
        } finally {
            if (this.mOutput != null) {
                try {
                    this.mOutput.close();
                } catch (IOException e) {
                    LOG.debug(SysTool.getStackTrace(e));
                }
            }
            if (this.mClientSocket != null) {
                try {
                    this.mClientSocket.close();
                } catch (Exception e) {
                    LOG.debug(SysTool.getStackTrace(e));
                }
            }
        }
    }

    private void sendMsg(ReportMessage message) throws IOException {
        this.mOutput.writeObject(message);
        // reset clears the stream's back-reference table, so each message is written in full and
        // the table does not grow over the connection. The queue-backed output skips this step.
        if (this.mClientSocket != null) {
            ((ObjectOutputStream) this.mOutput).reset();
        }
    }

}
