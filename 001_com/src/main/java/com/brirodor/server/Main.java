/*
 * Starts every server component in a fixed order from a profile chosen on the command line, blocks
 * the starting thread until a stop is requested, then stops the components in a roughly reverse
 * order. The static startup creates the one instance and runs start on the caller's thread. The
 * JVM shutdown hook, the static shutdown method and a STOP_SERVER command all reach stop. stop
 * clears mIsRunning, interrupts that thread and waits on the instance monitor until start's
 * finally block sets mIsDone. onCommandReceived dispatches text commands handed over by
 * CommandReceiver, and it shares that monitor and the volatile flags with start and stop.
 */
package com.brirodor.server;

import static com.brirodor.server.logging.LogCode.*;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.elsatra.profile.Section;
import com.elsatra.report.ReportServer;
import com.brirodor.server.cluster.ClusterServer;
import com.brirodor.server.core.Command;
import com.brirodor.server.core.CommandReceiver;
import com.brirodor.server.core.ProdInfoUtils;
import com.brirodor.server.cuc.file.MdrFileService;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolClient;
import com.brirodor.server.cuc.revision.CucRevisionService;
import com.brirodor.server.cuc.server.CucRevisionMaster;
import com.brirodor.server.cuc.server.CucRevisionSlave;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.gui.web.WebServer;
import com.brirodor.server.http.RssHttpServerPool;
import com.brirodor.server.http.RssJettyLogger;
import com.brirodor.server.jms.JmsConnectionPool;
import com.brirodor.server.jms.JmsFactoryPool;
import com.brirodor.server.jmx.PerfMonObserver;
import com.brirodor.server.logging.Log4jUtils;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.logging.reporter.LoggingServer;
import com.brirodor.server.logging.reporter.ReporterManager;
import com.brirodor.server.mail.MailServer;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.performance.PerformanceCounterManager;
import com.brirodor.server.performance.PerformanceMonitor;
import com.brirodor.server.plugin.core.PluginParser;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.rsc.SessionManager;
import com.brirodor.server.rsc.command.bulksimulation.definition.BulkSimulationCfgPool;
import com.brirodor.server.rsc.command.bulksimulation.definition.SimulationDefPool;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rule.pool.RulePool;
import com.brirodor.server.rule.pool.RulePoolClient;
import com.brirodor.server.rule.pool.RuleService;
import com.brirodor.server.service.core.ServicePool;
import com.brirodor.server.statistic.StatisticMonitorManager;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * main server class<br>
 * starts all server components, waits for a stop signal and shuts them down again
 *
 */
public final class Main implements CucPoolClient, RulePoolClient, CommandReceiver.EventHandler {

    // =========================
    // static attributes / methods
    // =========================

    private static final Logger LOG = Logger.getLogger( Main.class );

    /** default server config file, used if not set on command line */
    private static final String DEF_SERVER_INI = "server.ini";

    /**
     * Runs the whole server lifetime on the calling thread and returns only after shutdown, with
     * exit code 0, 2 or 3. Bad arguments or an unreadable profile throw a RuntimeException before
     * any component starts.
     */
    public static int startup( String[] args ) {
        return initialize().start( args );
    }

    /**
     * The assert only checks when assertions are enabled. The instance is stored so the static
     * shutdown can reach it.
     */
    private static synchronized Main initialize() {
        assert sMain == null;
        sMain = new Main();
        return sMain;
    }

    /**
     * Requires a prior startup, because sMain is dereferenced directly. It blocks in stop until
     * the shutdown sequence in start has finished.
     */
    public static synchronized int shutdown() {
        int exitCode = sMain.stop();
        sMain = null;
        return exitCode;
    }

    /**
     * Volatile so a thread calling shutdown sees the instance that startup stored.
     */
    private static volatile Main sMain;

    /**
     * Captured at construction, which is the thread that calls startup and runs start. stop
     * interrupts this thread to break a blocking startup step or the wait loop.
     */
    private final Thread mMainThread = Thread.currentThread();

    /**
     * Cleared only by stop or by an interrupt during startup. The wait loop and onCommandReceived
     * both test it.
     */
    private volatile boolean mIsRunning = true;

    /**
     * Set only in start's finally block. stop keeps waiting until it becomes true.
     */
    private volatile boolean mIsDone = false;

    /**
     * 0 means success, 2 a failed step and 3 an unexpected failure. Each failure overwrites the
     * previous value, so a 3 followed by a 2 ends as 2.
     */
    private volatile int mExitCode = 0;

    // =========================
    // other methods
    // =========================

    /**
     * server startup method<br>
     *
     * @param inArgs optional command line arguments: -i&lt;config file&gt; (default <tt>server.ini</tt>),
     *               -I&lt;config file to merge&gt;, -s&lt;server id&gt;
     * @return exit code
     */
    private int start( String[] inArgs ) {

        // t1 times startup for the log at 319 and is reset at 342 to time the shutdown.
        long t1 = System.currentTimeMillis();

        // Reset before the shutdown hook is registered, so a signal that arrives during startup
        // finds the server running and interrupts this thread.
        mIsRunning = true;
        mIsDone = false;
        mExitCode = 0;

        String configFile = DEF_SERVER_INI;
        String diffConfigFile = null;

        // Only arguments of at least two characters that start with '-' count, and unknown letters
        // are ignored. A repeated letter overwrites the earlier value. For example "-iprod.ini
        // -s3" selects prod.ini and server id 3, while a bare "-i" gives an empty file name.
        if( inArgs != null ) {
            for( String arg : inArgs ) {
                if( arg.length() >= 2 && arg.charAt( 0 ) == '-' ) {
                    switch( arg.charAt( 1 ) ) {
                        case 'I':
                            diffConfigFile = arg.substring( 2 );
                            break;
                        case 'i':
                            configFile = arg.substring( 2 );
                            break;
                        case 's':
                            try {
                                Logger.setServerId( Integer.parseInt( arg.substring( 2 ) ) );
                            } catch( NumberFormatException nfe ) {
                                // Aborts before any component or the shutdown hook exists, so
                                // start throws instead of returning an exit code.
                                throw new RuntimeException( "invalid server id parameter: " + arg.substring( 2 ) );
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        Profile profile = null;

        try {
            // The error message shows the absolute path, so a relative name is resolved against
            // the working directory.
            profile = new Profile( configFile );
        } catch( Exception e ) {
            throw new RuntimeException(
                "cannot load profile '" + (new File( configFile )).getAbsolutePath() + "': " + e.getMessage() );
        }

        // The -I profile is merged into the main one before any section is read, so every
        // component sees the merged result.
        if( diffConfigFile != null ) {
            try {
                Profile diffConfig = new Profile( diffConfigFile );
                profile.merge( diffConfig );
            } catch( Exception e ) {
                throw new RuntimeException( "cannot load merging profile'" + (new File( diffConfigFile )).getAbsolutePath() + "': " + e.getMessage() );
            }
        }

        // The hook calls stop, which blocks until mIsDone. JVM termination therefore waits for the
        // full shutdown sequence that the main thread runs.
        final Thread shutdownHook = new Thread() {
            @Override
            public void run() {
                LOG.log( SYS_0015, "shutdown signal" );
                Main.this.stop();
            }
        };
        // The hook is registered before any component starts, and it is removed at 415 after a
        // normal shutdown.
        Runtime.getRuntime().addShutdownHook( shutdownHook );

        try {
            // -----
            // Clusterserver
            // -----

            ClusterServer.startup( Configuration.valueOf( profile, "ClusterServer" ), this );

            // -----
            // mailserver
            // -----

            MailServer.startup( Configuration.valueOf( profile, "MailServer" ) );

            // -----
            // regular rss server
            // -----

            final Configuration GENERAL_SETTINGS_SECTION = Configuration.valueOf( profile, "GeneralSettings" );

            // Set system property to override default logger
            System.setProperty ("org.eclipse.jetty.util.log.class", RssJettyLogger.class.getName());
            
            // show environment in prodinfo string
            ProdInfoUtils.setShowEnvironment(GENERAL_SETTINGS_SECTION.getValue("ShowEnvironment", false));            
            // getProdinfo is called after setShowEnvironment, so the ShowEnvironment setting can
            // affect the string.
            String prodinfo = ProdInfoUtils.getProdinfo(true);

            // Reporting, logging and monitoring start before the remaining components and are the
            // last ones stopped during shutdown.
            ReporterManager.startup( profile, prodinfo );
            LoggingServer.startup( profile );
            PerformanceCounterManager.startup( Configuration.valueOf( profile, "PerformanceCounter" ) );
            PerformanceMonitor.startup( Configuration.valueOf( profile, "PerformanceMonitor" ) );
            StatisticMonitorManager.startup( Configuration.valueOf( profile, "StatisticMonitor" ) );
            
            LOG.log( SYS_0001, prodinfo );

            // The report port is logged only when a report server exists and its port is positive.
            ReportServer reportServer = ReporterManager.getInstance().getReportServer();
            if( reportServer != null && reportServer.getServerPort() > 0 ) { 
                LOG.log( SRV_0010, reportServer.getServerPort() );
            }

            // -----
            // plugin mechanism
            // -----

            Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException( Thread t, Throwable e ) {
                    LOG.log( SYS_0008, t.getName(), SysTool.getStackTrace( e ) );
                }
            } );

            // The customer id must reach these pools before their startup calls below.
            String tmpCustomerId = GENERAL_SETTINGS_SECTION.getTrimmedValue( "CustomerId" );

            // initialize the customer id for the plugin parser
            PluginParser.setCustomerId( tmpCustomerId );
            ProviderPool.setCustomerId( tmpCustomerId );
            ServicePool.setCustomerId( tmpCustomerId );

            // -----
            // database connection establishment
            // -----

            DatabaseFactory.initialize( profile );

            Language.initialize( profile );

            // Both pools receive this instance as their client and are shut down at 387-389 with
            // the same reference.
            CucPool.startup( profile, this );
            RulePool.startup( profile, this );
            ProviderPool.startup( profile );
            MultitenancyManager.initialize( Configuration.valueOf( profile, "Client" ) );
            
            JmsFactoryPool.startup( profile );
            JmsConnectionPool.startup();
            ServerProjectPool.startup( GENERAL_SETTINGS_SECTION );

            // startup HTTP server pool
            RssHttpServerPool.startup();

            // start services related to logical entities:
            // slave
            CucRevisionSlave.startup( profile );
            // master
            MdrFileService.startup( profile );
            CucRevisionService.startup( profile );
            CucRevisionMaster.startup( profile );

            // Called only after the revision slave, master and service components have started.
            CucPool.getInstance().notifyOperationalEventListeners();

            RuleService.startup( profile );
            ServicePool.startup( profile );

            BulkSimulationCfgPool.startup( profile );

            // -----
            // start listening for commands (e.g. simulation)
            // -----
            // if a Client section exists, read the command receiver port
            final int CLIENT_PORT = profile.existsSection( "Client" )
                    ? Configuration.valueOf( profile, "Client" ).getRequiredIntValue( "Port" )
                    : 0;

            // A Client section without Port fails through getRequiredIntValue, and a missing
            // section gives port 0. Enabled bulk simulation with port 0 only logs a message and
            // startup continues.
            if( BulkSimulationCfgPool.isBulkSimulationEnabled() && CLIENT_PORT == 0 ) {
                LOG.log( SYS_0004 );
            }

            SimulationDefPool.startup( BulkSimulationCfgPool.getInstance() );

            SessionManager.startup( profile );

            WebServer.startup( profile );

            // startup JMX Observer for Perfmon
            PerfMonObserver.startup();

            // Started last, so commands can arrive only once every other component is up. It is
            // stopped in the finally block after mIsDone is set, so a STOP_SERVER command blocked
            // in stop can still get its exit code.
            CommandReceiver.startup( profile, this );

            // -----
            // check config quality
            // -----
            List<Section> l = profile.getSectionsWithUnusedEntries();

            // Checked after every component has read its sections, so any entry reported here was
            // not read during startup.
            if( l.size() > 0 ) {
                LOG.log( SRV_0002, profile.getFilename() );

                for( Section s : l ) {
                    if( s.isUnused() ) {
                        // whole section unused
                        LOG.log( SRV_0005, s.getName() );
                    } else {
                        // specific entries unused
                        LOG.log( SRV_0003, s.getName() );
                        for( Map.Entry e : s.getUnused().entrySet() ) {
                            LOG.log( SRV_0004, e.getKey(), e.getValue() );
                        }
                    }
                }
            }
        } catch( InterruptedException e ) {
            // An interrupt here comes from stop. Clearing mIsRunning skips the wait while the exit
            // code stays 0, so the shutdown runs normally.
            LOG.log( SYS_0003 );

            mIsRunning = false;
        } catch( ConfigurationException e ) {
            LOG.log( SYS_0006, e.getMessage() );
            // A failed startup skips the wait and goes straight to shutdown. Every shutdownStatic
            // call still runs, including those for components that never started.
            mExitCode = 2;
        } catch( Throwable t ) {
            LOG.log( SYS_0006, SysTool.getStackTrace( t ) );
            mExitCode = 2;
        }

        // Logged even when startup failed.
        LOG.log( SYS_0002, Long.valueOf( System.currentTimeMillis() - t1 ) );

        // -----
        // wait for stop signal / end of simulation
        // -----

        // if the server threw an exception at startup, it must be shut down.
        // else wait until a shutdown signal has been sent to the server
        if( mExitCode == 0 ) {
            // The loop rechecks mIsRunning, so a stop that ran before wait was entered is not
            // missed. stop wakes this wait by interrupting, not by notify.
            synchronized( this ) {
                try {
                    while( mIsRunning ) {
                        wait();
                    }
                } catch( InterruptedException e ) {
                    mIsRunning = false;
                }
            }
        }

        // clear an interrupt from stop() that no startup step or wait consumed
        Thread.interrupted();

        // t1 now times the shutdown sequence logged at 400.
        t1 = System.currentTimeMillis();

        // -----
        // shutdown
        // -----

        try {
            // close open ports / stop listening for external commands
            shutdownStatic( WebServer.class );
            // External entry points close first, then services, logical entities, provider and
            // database pools, and JMS, with monitoring and logging last.
            shutdownStatic( PerfMonObserver.class );
            shutdownStatic( SessionManager.class );
            shutdownStatic( SimulationDefPool.class );
            shutdownStatic( BulkSimulationCfgPool.class );
            shutdownStatic( ServicePool.class );
            shutdownStatic( RuleService.class );
            shutdownStatic( RssHttpServerPool.class );

            // previously, service commands may have been started
            // give the service commands the time to process cleanly
            try {
                // Caught locally so a failure here sets exit code 2 without skipping the remaining
                // steps.
                ServerProjectPool.prepareShutdown();
            } catch( Throwable t ) {
                t.printStackTrace();
                mExitCode = 2;
            }

            // destroy the logical entities (complete cluster) with all attached
            // dataproviders (connection pools) for the cluster
            // master
            shutdownStatic( CucRevisionMaster.class );
            shutdownStatic( MdrFileService.class );
            shutdownStatic( CucRevisionService.class );
            // slave
            shutdownStatic( CucRevisionSlave.class );

            shutdownStatic( ServerProjectPool.class );

            shutdownStatic( MultitenancyManager.class );
            
            // inform remote server(s) that the server is no longer available
            ClusterServer.prepareShutdown();

            // close open database connections and pools; stop tracking and
            // invalidation of application revisions in the background
            shutdownStatic( ProviderPool.class );
            // Called directly, so an exception here jumps to the outer catch with exit code 3 and
            // skips the later steps. The finally block still runs.
            RulePool.shutdown( this );
            try {
                // Caught locally, unlike RulePool above, so the later steps still run.
                CucPool.shutdown( this );
            } catch( Throwable t ) {
                t.printStackTrace();
                mExitCode = 2;
            }
            
            shutdownStatic( Language.class );
            
            shutdownStatic( JmsFactoryPool.class );
            shutdownStatic( JmsConnectionPool.class );
            
            // Logged before the logging components are stopped below.
            LOG.log( SYS_0005, Long.valueOf( System.currentTimeMillis() - t1 ) );

            // A fixed 200 ms pause before monitoring and logging are stopped.
            Thread.sleep( 200 );

            // stop monitoring, and close log files
            shutdownStatic( StatisticMonitorManager.class );
            shutdownStatic( PerformanceMonitor.class );

            
            shutdownStatic( PerformanceCounterManager.class );
            shutdownStatic( LoggingServer.class );
            shutdownStatic( ReporterManager.class );
            shutdownStatic( MailServer.class );
            
            try {
                // This throws IllegalStateException when the JVM is already shutting down, as
                // happens when the hook itself triggered the stop.
                Runtime.getRuntime().removeShutdownHook( shutdownHook );
            } catch( IllegalStateException ise ) {
                // ignore - possible reason: application already running shutdown
            }
        } catch( Throwable t ) {
            t.printStackTrace();
            mExitCode = 3;
        } finally {
            // Runs even after exit code 3. Without it, every stop caller would wait forever.
            synchronized( this ) {
            	mIsDone = true;
                notifyAll();
            }
            // Stopped only after waiters are woken. ClusterServer is the first component started
            // and the last one stopped.
            CommandReceiver.shutdown();
            shutdownStatic(ClusterServer.class);
        }

        return mExitCode;
    }

    /**
     * Stops the server and waits till the server shutdown has finished.
     * Note: This call will block, do not call in an server pool worker thread, else the threadpool thread may be blocked forever.
     *
     * @return exit code of the server
     */
    private synchronized int stop() {
        // Stays -1 when mIsDone is already true on entry, such as a second stop after shutdown,
        // because the loop body never runs.
        int exitCode = -1;

        // Only the first caller interrupts the main thread. Later callers, such as the hook after
        // a STOP_SERVER command, just wait.
        if( mIsRunning ) {
            mIsRunning = false;
            mMainThread.interrupt();
        }

        try {
            while( !mIsDone ) {
                // wait releases this monitor, so start's finally block can enter
                // synchronized(this) and notifyAll. After each wakeup the latest exit code is
                // read.
                wait();
                exitCode = mExitCode;
            }
        } catch( InterruptedException ie ) {
            // An interrupt of a waiting caller is rethrown unchecked, and that caller then gets no
            // exit code.
            throw new RuntimeException( ie );
        }

        return exitCode;
    }

    /**
     * Reflectively invokes a public static no-argument shutdown on the class, so each failure is
     * contained and the next step still runs. An exception thrown inside shutdown gives exit code
     * 2. Any other failure, such as a missing method, gives 3.
     */
    private void shutdownStatic( Class<?> cls ) {
        try {
            cls.getMethod( "shutdown" ).invoke( null );
        } catch( InvocationTargetException e ) {
        	// Prints the innermost of up to two cause levels. For example, a RuntimeException
        	// wrapping an IOException prints the IOException trace.
        	if(e.getCause() == null) {
        		e.printStackTrace();
        	} else if(e.getCause().getCause() != null) {
        		e.getCause().getCause().printStackTrace();
        	} else {
            	e.getCause().printStackTrace();
        	}

            mExitCode = 2;
        } catch( Throwable t ) {
            t.printStackTrace();
            mExitCode = 3;
        }
    }

    // =========================
    // implementation of interface CommandReceiver.EventHandler
    // =========================

    @Override
    public synchronized int onCommandReceived( String command ) {
        // Synchronized on the same monitor as stop and the wait loop, so commands run one at a
        // time. Returns 0 on success, 2 on failure, or stop's exit code for STOP_SERVER.
        int exitCode = 0;

        // A null result is rejected with exit code 2.
        command = SysTool.trim2Null( command );

        if( command == null ) {
            LOG.log( SYS_0035 );
            exitCode = 2;
        } else {
            // Splits on single spaces, so a doubled space yields an empty part. For example "X a
            // b" gives four parts and fails the count checks below.
            String[] commandParts = command.split( " " );
            Command c = Command.valueOfName( commandParts[0] );

            // Unknown names are rejected first. Once mIsRunning is false every command is
            // rejected, including a second stop.
            if( c == null ) {
                // no valid command found
                LOG.log( SYS_0034, command );
                exitCode = 2;
            } else if( !mIsRunning ) {
                // server is something other than running
                LOG.log( SYS_0037 );
                exitCode = 2;
            } else {
                switch( c ) {
                    case STOP_SERVER:
                        LOG.log( SYS_0015, "Stop command" );
                        // Blocks until the whole shutdown sequence has finished and returns its
                        // exit code.
                        exitCode = stop();
                        break;
                    case RELOAD_LOG4J_PROPERTIES:
                        try {
                            Log4jUtils.reloadLog4jProperties();
                            LOG.log( SYS_0017 );
                        } catch( IOException ie ) {
                            LOG.log( SYS_0018, ie.getMessage() );
                            exitCode = 2;
                        }
                        break;
                    case RELOAD_PROJECT_CONFIG:
                        try {
                            ServerProjectPool.getInstance().update();
                            LOG.log( SYS_0019 );
                        } catch( ConfigurationException ce ) {
                            LOG.log( SYS_0020, ce.getMessage() );
                            exitCode = 2;
                        } catch( InterruptedException ie ) {
                            LOG.log( SYS_0020, "interrupted" );
                            exitCode = 2;
                        }
                        break;
                    case SERVICE_CONTROLLER:
                        if( commandParts.length == 3 ) {
                            try {
                                // The parts are passed in swapped order, so "X a b" calls
                                // processServiceCommand("b", "a"), while the log lines keep the
                                // order a, b.
                                ServicePool.processServiceCommand( commandParts[2], commandParts[1] );
                                LOG.log( SYS_0041, commandParts[1], commandParts[2] );
                            } catch( ServicePool.ServicePoolException see ) {
                                LOG.log( SYS_0042, commandParts[1], commandParts[2], see.getMessage() );
                                exitCode = 2;
                            }
                        } else {
                            // Logs the parts that exist and null for the missing ones, together
                            // with the actual count.
                            LOG.log( SYS_0042, commandParts.length > 1 ? commandParts[1] : null,
                                    commandParts.length > 2 ? commandParts[2] : null,
                                    "expected 3 params but got " + commandParts.length );
                            exitCode = 2;
                        }
                        break;
                    case LOGGING_CONFIG:
                        try {
                            ReporterManager.getInstance().update();
                            LOG.log( SYS_0051 );
                        } catch( ConfigurationException ce ) {
                            LOG.log( SYS_0052, ce.getMessage() );
                            exitCode = 2;
                        }
                        break;
                    case PERFORMANCE_MONITOR:
                        // Exactly one argument after the command name is required.
                        if( commandParts.length == 2 ) {
                            try {
                                PerformanceMonitor.processCommand( commandParts[1] );
                                LOG.log( SYS_0061, commandParts[1] );
                            } catch( IllegalArgumentException iae ) {
                                LOG.log( SYS_0062, commandParts[1], iae.getMessage() );
                                exitCode = 2;
                            }
                        } else {
                            LOG.log( SYS_0062, commandParts.length > 1 ? commandParts[1] : null,
                                    "expected 2 params but got " + commandParts.length );
                            exitCode = 2;
                        }
                        break;
                    default:
                        // Covers Command values that have no case here, and always returns 2.
                        LOG.log( SYS_0036, c );
                        exitCode = 2;
                }
            }
        }

        return exitCode;
    }

}
