/*
 * Long-running control thread that listens on a TCP port for four-byte protocol requests. It
 * starts, stops or kills one child Java process, or ends itself. Settings are read once from an
 * INI profile: the listening port, the child's stop port and the parts of the child's command
 * line. Requests are handled one at a time on this thread, and each connection is read, answered
 * and closed before the next accept. A ServerProcessThread owns the child, and a JVM shutdown hook
 * holds JVM exit until run has stopped the child.
 */
package com.brirodor.server.scheduler;

import com.elsatra.FormatedDateTime;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.Shutdown;
import com.brirodor.server.core.ProdInfoUtils;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.process.Slurper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;

final class Scheduler extends Thread
{
    /**
     * Command codes on the wire; 0 is Protocol.CMD_UNKNOWN and falls to the default branch of
     * run's switch.
     */
    public static final short START_SERVER     = 1;
    public static final short STOP_SERVER      = 2;
    public static final short KILL_SERVER      = 4;
    public static final short STOP_SCHEDULER   = 5;

    static final String INI_FILE_NAME = "scheduler.ini";
    static final String SECTION       = "Scheduler";
    static final String KEY_PORT      = "Port";

    private static final String KEY_SERVER_PORT = "ServerPort";
    private static final String KEY_LIBRARY     = "Library";
    private static final String KEY_CLASSPATH   = "Classpath";
    private static final String KEY_OPTIONS     = "Options";
    private static final String KEY_ARGS        = "Args";

    /**
     * Passed as fallbacks to getTrimmedValue; Classpath has no constant because its fallback is
     * the Library value.
     */
    private static final String DEF_OPTIONS     = "-Djava.library.path=bin";
    private static final String DEF_LIBRARY     = "lib/rss.jar";
    private static final String DEF_ARGS        = "";

    private static Scheduler mInstance = null;

    /**
     * mPort is where this thread accepts commands, and mServerPort is the child's own stop port
     * used by stopProcess.
     */
    private final int    mPort, mServerPort;
    private final String mCommandLine;

    /**
     * Creates and starts the single instance on the first call; later calls return that instance
     * and ignore pFileName. If construction throws, mInstance stays null and a later call tries
     * again.
     */
    static synchronized Scheduler startScheduler(String pFileName) throws ConfigurationException
    {
        if ( mInstance == null )
        {
            mInstance = new Scheduler(pFileName);
            mInstance.start();
        }
        return mInstance;
    }

    private static void logLine(String pMsg)
    {
        System.err.println(pMsg);
    }

    private
        volatile ServerProcessThread mServerProcessThread  = null;
    /**
     * The hook sets socketExceptionOk before closing the listening socket, so a SocketException
     * during a request then counts as shutdown; mainDone tells the hook that run has finished its
     * cleanup.
     */
    private
        volatile boolean             socketExceptionOk     = false,
                                     mainDone = false;

    private Scheduler(String pFileName) throws ConfigurationException
    {
        super(SECTION);
        try {
            Profile profile = new Profile(pFileName);

            // display ProdInfo
            ProdInfoUtils.setShowEnvironment(Configuration.valueOf(profile, "GeneralSettings").getValue("ShowEnvironment", false));
            System.err.println(ProdInfoUtils.getProdinfo(false));

            Configuration sched = Configuration.valueOf(profile, SECTION);

            // A ServerPort of zero or below is accepted here but makes every stopProcess call
            // fail.
            this.mPort       = sched.getRequiredIntValue(KEY_PORT);
            this.mServerPort = sched.getRequiredIntValue(KEY_SERVER_PORT);

            // Classpath falls back to the Library value, so leaving it unset selects the -jar form
            // below.
            String library   = sched.getTrimmedValue(KEY_LIBRARY, DEF_LIBRARY)
                 , classpath = sched.getTrimmedValue(KEY_CLASSPATH, library)
                 , options   = sched.getTrimmedValue(KEY_OPTIONS, DEF_OPTIONS)
                 , args      = sched.getTrimmedValue(KEY_ARGS, DEF_ARGS);

            // Equal values launch the library as an executable jar; different ones put the quoted
            // classpath after -cp with Args following directly. With all defaults the result is
            // the value of SysTool.getJavaExeName(), then -Djava.library.path=bin -jar
            // lib/rss.jar, and trim removes the trailing space left by the empty Args.
            if ( classpath.equals(library) ) {
                this.mCommandLine = new StringBuilder().append(SysTool.getJavaExeName())
                                                       .append(" ").append(options)
                                                       .append(" ").append("-jar ").append(library)
                                                       .append(" ").append(args)
                                                       .toString().trim();
            } else {
                this.mCommandLine = new StringBuilder().append(SysTool.getJavaExeName())
                                                       .append(" ").append(options)
                                                       .append(" ").append("-cp \"").append(classpath).append("\" ")
                                                       .append(args)
                                                       .toString().trim();
            }
        } catch ( IOException e ) {
            // Profile and parse failures become unchecked exceptions carrying the stack trace
            // text, so ConfigurationException is the only checked failure that reaches
            // startScheduler.
            throw new RuntimeException(SysTool.getStackTrace(e));
        } catch ( ParseException e ) {
            throw new RuntimeException(SysTool.getStackTrace(e));
        }
    }

    @Override
    public void run()
    {
        // Cleared only by an accepted STOP_SCHEDULER, which ends the loop after its reply is sent.
        boolean keep = true;
        try
        {
            // A bind failure skips the hook registration and is logged with the port by the outer
            // catch.
            final ServerSocket serverSocket = new ServerSocket(this.mPort);
            logLine("waiting for commands on port: " + this.mPort);
            // Runs at JVM exit. It closes the listening socket to break accept, then blocks on its
            // own monitor until mainDone is set, so the JVM cannot halt before run has stopped the
            // child. run locks this same object and interrupts it; the interrupt ends wait with a
            // swallowed exception, and the loop then re-checks mainDone.
            Thread shutdownHook = new Thread()
            {
                public void run()
                {
                    socketExceptionOk = true;
                    try { serverSocket.close(); } catch ( IOException e ) { }
                    synchronized ( this )
                    {
                        while ( ! mainDone )
                        {
                            try { this.wait(); } catch ( InterruptedException e ) { }
                        }
                    }
                }
            };
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            Socket clientSocket = null;
            try
            {
                while ( keep )
                {
                    // A failure of accept itself, such as after the hook closed the socket,
                    // bypasses the inner handlers and leaves the loop through the outer Throwable
                    // catch.
                    clientSocket = serverSocket.accept();
                    try
                    {
                        InetAddress ia = clientSocket.getInetAddress();
                        String host = ia.getHostName()
                             , addr = ia.getHostAddress()
                             , name = addr.equals(host) ? host : host + "(" + addr + ")" ;
                        logLine("new connection established from " + (name + ":" + clientSocket.getPort()));
                        InputStream  input  = clientSocket.getInputStream();
                        OutputStream output = clientSocket.getOutputStream();

                        Protocol pc = new Protocol();
                        pc.read(input);

                        boolean commandOK = false;
                        try
                        {
                            switch ( pc.mCmd )
                            {
                                case START_SERVER :
                                    logLine("received start server command");
                                    // The constructor blocks until the child reports startup and
                                    // throws IOException if the child exits first, which leaves
                                    // the field unchanged and the reply at failure.
                                    if ( mServerProcessThread == null || ! mServerProcessThread.isAlive() )
                                    {
                                        mServerProcessThread = new ServerProcessThread(mCommandLine);
                                        commandOK = true;
                                    }
                                    else
                                    {
                                        logLine("BriroDor-Server is already running from this Scheduler, cannot run two copies");
                                    }
                                    break;

                                case STOP_SERVER :
                                    logLine("received stop server command");
                                    if ( mServerProcessThread == null || ! mServerProcessThread.isAlive() )
                                    {
                                        logLine("BriroDor-Server is not running from this Scheduler.");
                                    }
                                    else if ( stopProcess(mServerProcessThread) )
                                    {
                                        mServerProcessThread = null;
                                        commandOK = true;
                                    }
                                    break;

                                case KILL_SERVER :
                                    logLine("received kill server command");
                                    if ( mServerProcessThread == null || ! mServerProcessThread.isAlive() )
                                    {
                                        logLine("BriroDor-Server is not running from this Scheduler.");
                                    }
                                    else if ( killProcess(mServerProcessThread) )
                                    {
                                        mServerProcessThread = null;
                                        commandOK = true;
                                    }
                                    break;

                                case STOP_SCHEDULER :
                                    logLine("received stop scheduler command");
                                    // A live child blocks the scheduler from ending; a leftover
                                    // dead thread does not.
                                    if ( mServerProcessThread != null && mServerProcessThread.isAlive() )
                                    {
                                        logLine("BriroDor-Server is running from this Scheduler, cannot stop scheduler.");
                                    }
                                    else
                                    {
                                        keep = false;
                                        commandOK = true;
                                    }
                                    break;

                                default :
                                    logLine("received unrecognized command: " + pc.mCmd);
                            }
                        }
                        catch ( IOException e )
                        {
                            logLine(e.getMessage());
                        }

                        // The request object is reused, so the reply echoes the command with 1 for
                        // accepted or 0 for refused or failed.
                        pc.mSubCmd = (short) (commandOK ? 1 : 0);
                        pc.write(output);
                    }
                    catch ( SocketException se ) {
                        // Returning here still runs both finally blocks below, so the child is
                        // stopped and the hook is released.
                        if(this.socketExceptionOk) {
                            return; // expected since Scheduler shutdown hook closed serverSocket
                        }
                        logLine("Scheduler comms problem: " + SysTool.getMessageOrStackTrace(se));
                    }
                    catch ( IOException io_exc )
                    {
                        logLine("Scheduler comms problem: " + SysTool.getStackTrace(io_exc));
                    }
                    finally
                    {
                        try
                        {
                            if ( clientSocket != null )
                                clientSocket.close();
                        }
                        catch ( IOException e )
                        {
                            // ignore
                        }
                    }
                }
            }
            catch ( Throwable thr )
            {
                logLine(SysTool.getStackTrace(thr));
            }
            finally
            {
                try
                {
                    try
                    {
                        serverSocket.close();
                    }
                    catch ( IOException e )
                    {
                        // ignore
                    }
                    // Runs however the loop ended, whether by command, error or the hook; after
                    // STOP_SCHEDULER the reference is null or a finished thread.
                    if ( mServerProcessThread != null )
                        stopProcess(mServerProcessThread);
                }
                finally
                {
                    logLine("Scheduler exiting.");
                    // A hook already in wait() is released by the interrupt; a hook that starts
                    // later sees mainDone and returns at once.
                    synchronized ( shutdownHook )
                    {
                        this.mainDone = true;
                        shutdownHook.interrupt();
                    }
                }
            }
        }
        catch ( IOException e )
        {
            logLine("Scheduler: " + this.mPort + " " + SysTool.getStackTrace(e));
        }
    }

    /**
     * Sends a stop request through Shutdown.sendStop to the local host at ServerPort, then waits
     * without a limit for the child's thread, which ends only after the process has exited and
     * been destroyed. Returns false and logs when ServerPort is not positive or the send throws
     * IOException; an interrupted join becomes a RuntimeException.
     */
    private boolean stopProcess(ServerProcessThread pServerProcessThread)
    {
        boolean success = false;
        try
        {
            if ( this.mServerPort <= 0 )
            {
                throw new IOException("No valid ServerPort configured");
            }
            Shutdown.sendStop("127.0.0.1", this.mServerPort);
            try
            {
                pServerProcessThread.join();
                success = true;
            }
            catch ( InterruptedException e )
            {
                throw new RuntimeException(e);
            }
        }
        catch ( IOException e )
        {
            logLine("Stop did not work because: " + e.getMessage());
        }
        return success;
    }

    /**
     * The interrupt ends the thread's waitFor, and its finally block then destroys the process;
     * join waits for that cleanup. Returns false only for a null thread.
     */
    private boolean killProcess(ServerProcessThread pServerProcessThread)
    {
        boolean success = false;
        if ( pServerProcessThread != null )
        {
            pServerProcessThread.interrupt();
            try
            {
                pServerProcessThread.join();
                success = true;
            }
            catch ( InterruptedException e )
            {
                throw new RuntimeException(e);
            }
        }
        return success;
    }

    /**
     * Interrupts this thread and waits for run to return; an interrupted join becomes a
     * RuntimeException.
     */
    void terminate()
    {
        this.interrupt();
        try { this.join(); } catch ( InterruptedException e ) { throw new RuntimeException(e); }
    }

    /**
     * Owns one child process. The constructor launches it and returns only once run has seen the
     * startup line, while run keeps the output drained, waits for the exit and destroys the
     * process on every path.
     */
    private static class ServerProcessThread extends Thread
    {
        private final Process mServerProcess;
        /**
         * Both flags change under mWait4Startup, which the constructor waits on; mServerTerminated
         * lets the constructor stop waiting when the child exits without ever announcing itself.
         */
        private volatile boolean
                mServerStarted = false,
                mServerTerminated = false;
        private final Object mWait4Startup = new Object();

        public ServerProcessThread(String pCommand) throws IOException
        {
            super("ServerProcess");
            logLine(pCommand);
            this.mServerProcess = Runtime.getRuntime().exec(pCommand);
            this.start();

            // sleep while server is not started but do not wait if it is terminated already
            try
            {
                synchronized ( this.mWait4Startup )
                {
                    // The loop guards against spurious wakeups; if both flags are set, the startup
                    // check below still passes.
                    while ( ! this.mServerStarted && ! this.mServerTerminated )
                    {
                        this.mWait4Startup.wait();
                    }
                }
            }
            catch ( InterruptedException e )
            {
                throw new IOException(e);
            }
            if ( ! this.mServerStarted )
            {
                throw new IOException("failed to start BriroDor-Server");
            }
        }

        public void run()
        {
            try
            {
                try
                {
                    new Slurper(this.mServerProcess.getErrorStream(), System.out).start();
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(this.mServerProcess.getInputStream()));
                    try
                    {
                        String line;
                        // Standard output is echoed line by line until the first line containing
                        // the server name text, which marks startup.
                        while ( (line = reader.readLine()) != null )
                        {
                            System.out.println(line);
                            if ( line.indexOf("BriroDor-Server") >= 0 )
                            {
                                synchronized ( this.mWait4Startup )
                                {
                                    this.mServerStarted = true;
                                    this.mWait4Startup.notify();
                                }
                                // After startup, reading moves to a daemon thread, so standard
                                // output stays drained while this thread waits for the exit, and
                                // the reader never holds the JVM open.
                                Thread stdoutThread = new Thread(SECTION + "-ServerProcess-stdout")
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            String line;
                                            while ( (line = reader.readLine()) != null )
                                            {
                                                System.out.println(line);
                                            }
                                        }
                                        catch ( IOException e )
                                        {
                                            // A message starting with Write end dead counts as the
                                            // pipe closing and ends reading quietly; any other
                                            // IOException is rethrown.
                                            if ( ! e.getMessage().startsWith("Write end dead") )
                                                throw new RuntimeException(e);
                                        }
                                    }
                                };
                                stdoutThread.setDaemon(true);
                                stdoutThread.start();
                                break;
                            }
                        }
                    }
                    catch ( IOException e )
                    {
                        // Same rule as in the reader thread; a rethrown exception reaches the
                        // Throwable handler below, which logs it before the finally block destroys
                        // the process.
                        if ( ! e.getMessage().startsWith("Write end dead") )
                            throw e;
                        // otherwise we think the stream is closed; ok
                    }

                    if ( this.mServerStarted )
                        logLine("BriroDor-Server started at: " + new FormatedDateTime());

                    try
                    {
                        // Blocks until the child exits; an interrupt from killProcess ends the
                        // wait early and is ignored.
                        int result = this.mServerProcess.waitFor();
                        logLine("BriroDor-Server return-code: " + result);
                    }
                    catch ( InterruptedException e )
                    {
                        // ignore
                    }

                    if ( this.mServerStarted )
                        logLine("BriroDor-Server terminated at: " + new FormatedDateTime());
                }
                catch ( Throwable thr )
                {
                    logLine(SysTool.getStackTrace(thr));
                }
            }
            finally
            {
                // Marks termination only after destroy, then wakes a constructor still waiting,
                // which throws if startup was never seen.
                this.mServerProcess.destroy();
                synchronized ( this.mWait4Startup )
                {
                    this.mServerTerminated = true;
                    this.mWait4Startup.notify();
                }
            }
        }
    }
}
