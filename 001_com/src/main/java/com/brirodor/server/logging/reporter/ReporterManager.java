package com.brirodor.server.logging.reporter;

import com.elsatra.accessControl.AccessControl;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.elsatra.report.ReportServer;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class manages logging activities of the server.
 * It reads the configuration parameters from the server profile,
 * creates threads for logging activities if necessary and stops
 * those threads when their configuration parameters are changed.
 */
public final class ReporterManager {
    private static final Logger LOG = Logger.getLogger(ReporterManager.class);

    // default values
    private static final String DEF_USERNAME = "Username";
    private static final String DEF_PASSWORD = "Password";
    private static final boolean DEF_TCP_NODELAY = false;

    /** Log receiver types */
    private enum ReporterType {
        /**
         * Declaration order matters twice: get() returns the first type whose name is a prefix of
         * the section, and updateLoggingConfig creates receivers type by type in this order. mMax
         * 1 allows a single section, -1 allows any number.
         */
        CONSOLE ("ConsoleLogging", 1, ConsoleReporter.FACTORY),
        REMOTE ("RemoteLogging", 1, RemoteReporter.FACTORY),
        EVENT ("EventLogging", 1, WindowsReporter.FACTORY),
        FILE ("FileLogging", -1, FileReporter.FACTORY),
        EMAIL ("EmailLogging", -1, MailReporter.FACTORY),
        /**
         * UNDEF has no factory, so asking it to create a receiver always throws a
         * ConfigurationException.
         */
        UNDEF ("?", 0, null);

        /** Section name prefix of a log receiver */
        private final String mName;

        /** Some reporter types allow only a maximum number of sections */
        private final int mMax;

        /** Factory for initializing log receiver objects */
        private final ReportReceiverFactory mFactory;

        private ReporterType(String name, int max, ReportReceiverFactory factory) {
            assert name != null;
            mName = name;
            mMax = max;
            mFactory = factory;
        }

        /**
         * Creates a new initialized logging receiver of this type.
         * @return new - {@code != null}, enabled logging receiver.
         * @throws ConfigurationException if initialization of the logging reporter is failed.
         */
        private AbstractReportReceiver newLoggingReceiver(Profile profile, String section, String prodInfo) throws ConfigurationException {
            // A null factory occurs for UNDEF and for EVENT on non-Windows platforms, where
            // WindowsReporter.FACTORY is null.
            if (mFactory == null) throw new ConfigurationException("cannot initialize " + mName + "[" + section + "]");
            return mFactory.newInstance(Configuration.valueOf(profile, section), prodInfo);
        }

        /**
         * Returns the corresponding receiver type for the following configuration section name.
         * @param section Configuration section name.
         * @return Corresponding receiver type, or {@link #UNDEF} if no reporter type matches.
         */
        private static ReporterType get(String section) {
            // The match is by prefix, so "FileLogging2" resolves to FILE. A null section resolves
            // to UNDEF.
            if (section != null)
                for (ReporterType type: values())
                    if (section.startsWith(type.mName)) return type;
            return UNDEF;
        }
    } // enum ReporterType

    /** active server manager instance */
    private static ReporterManager mInstance = null;

    /** Returns the currently active manager */
    public static synchronized ReporterManager getInstance() { return mInstance; }

    /**
     * Creates a new activates server manager.
     * @param profile Profile containing the logging configuration.
     * @throws ConfigurationException when the manager could not be activated.
     */
    public static synchronized void startup(Profile profile, String prodInfo) throws ConfigurationException {
        // Callers must call shutdown() before calling startup() again. The assertion only enforces
        // this when assertions are enabled.
        assert mInstance == null;
        mInstance = new ReporterManager(profile, prodInfo);
    }

    /** Shuts down the active manager */
    public static synchronized void shutdown() {
        if (mInstance != null) {
            // Receivers and the report server are stopped before the instance is cleared.
            mInstance.terminate();
            mInstance = null;
        }
    }

    /**
     * Creates a new initialized logging receiver according to the passed profile section name.
     * @param profile Configuration profile.
     * @param section Profile section.
     * @return New {@code !=null}.
     * @throws ConfigurationException if {@code profile} has no section with name {@code section} or
     * if the profile parameters are invalid.
     */
    public static AbstractReportReceiver newLoggingReceiver(Profile profile, String section)
    throws ConfigurationException {
        // The receiver created here is not registered in any manager's receiver map.
        ReporterType type = ReporterType.get(section);
        if (type == ReporterType.UNDEF)
            throw new ConfigurationException("no reporter type matches the section name [" + section + "]");
        // No product info is available here, so null is passed to the factory.
        return type.newLoggingReceiver(profile, section, null);
    }

    /** Flag to prevent from getting up when already updating */
    private final AtomicBoolean mIsUpdating = new AtomicBoolean();

    /** Name of the configuration file */
    private final String mProfileFilename;

    /** Product infos for logging reporters that uses an identifier */
    private final String mProdInfo;

    /** Report server that waits for connections of log receivers */
    private final ReportServer mReportServer;

    /** Map containing log section names and their log receiver objects */
    private Map<String, AbstractReportReceiver> mLogReceivers = new TreeMap<String, AbstractReportReceiver>();

    /**
     * Constructor.
     * @param profile Configuration profile.
     * @param prodInfo Product infos for logging reporters that uses an identifier.
     * @throws ConfigurationException when initialization of the report server is failed.
     */
    private ReporterManager(Profile profile, String prodInfo) throws ConfigurationException {
        // If any step throws, the finally block runs terminate(), which stops the report server
        // and any receivers already created.
        boolean isComplete = false;
        try {
            mProfileFilename = profile.getFilename();
            mProdInfo = prodInfo;

            // read the server configuration
            Configuration config = Configuration.valueOf(profile, "ClientLogging");
            // Without a ClientLogging section the port is 0. With the section present, Port is
            // mandatory and must not be negative.
            int port = config.existsSection() ? config.getRequiredIntValue("Port") : 0;
            if (port < 0)
                throw new ConfigurationException("invalid " + config.getParameter("Port") + ": " + port);
            String username = config.getTrimmedValue("Username", DEF_USERNAME);
            String password = config.getTrimmedValue("Password", DEF_PASSWORD);
            AccessControl accessControl = AccessControl.valueOf(config.getTrimmedCsvValues("AccessControl"));
            String bindaddr = config.getTrimmedValue("BindAddress");
            // An unresolvable bind address throws UnknownHostException, an IOException, which the
            // catch below wraps.
            InetAddress bindAddress = bindaddr == null ? null : InetAddress.getByName(bindaddr);
            boolean tcpNoDelay = config.getValue("TcpNoDelay", DEF_TCP_NODELAY);

            // launch the logging server
            mReportServer = ReportServer.startServer(ReporterFilter.FACTORY,
                    port, bindAddress, accessControl, username, password, tcpNoDelay);

            // initialize the logging
            updateLoggingConfig(profile, false);
            // This is set only after all receivers have been created and started.
            isComplete = true;

        } catch (IOException e) {
            // ConfigurationExceptions are not caught here and propagate unchanged, but the finally
            // block still runs.
            throw new ConfigurationException("cannot start reporter manager: " + SysTool.getMessageOrStackTrace(e));
        } finally {
            // terminate all reporters and stop the report server if the initialization is not completed
            if (!isComplete) terminate();
        }
    }

    /** Terminates all reporters and the report server. */
    private void terminate() {
        // stop all reporters
        synchronized (this) {
            // This locks the same monitor as updateLoggingConfig, so the map cannot be swapped
            // while it is being iterated.
            for (AbstractReportReceiver reporter: mLogReceivers.values())
                reporter.stop();
        }

        // stop the report server
        ReportServer.stopServer();
    }

    /** @return Report server that is responsible for log receivers. */
    public ReportServer getReportServer() { return mReportServer; }

    /**
     * Updates all enabled reporters according to the current configuration and
     * terminates reporters whose sections are removed from the configuration.
     * <p>
     * The following results for logging reporters are possible:
     * <ul>
     * <li>A new reporter is created when its configuration section is new.
     * <li>An existing reporter is replaced by a new instance when its configuration
     *     section has new, different values (to be precise: when at least one
     *     changed configuration entry has a value that is different from
     *     the new one).
     * <li>An existing reporter is not modified when there are no differences
     *     between its current configuration and the configuration section.
     * <li>An existing reporter is removed when its configuration section does
     *     no longer exist.
     * </ul><br>
     * If an error occurs then all reporters are replaced by their old instances,
     * i.e. there are no changes concerning reporters and configuration section.
     * @throws ConfigurationException when an error occurs during replacing
     * the old reporters by new ones.
     */
    public void update() throws ConfigurationException {
        Profile profile;
        try {
            // The file is re-read by the name captured at construction, so edits to that file are
            // picked up.
            profile = new Profile(mProfileFilename);
        } catch (IOException e) {
            throw new ConfigurationException(
                    "could not read server configuration file '" +
                    mProfileFilename + "' because of: " + SysTool.getMessageOrStackTrace(e));
        } catch (ParseException e) {
            throw new ConfigurationException(SysTool.getMessageOrStackTrace(e));
        }
        updateLoggingConfig(profile, true);
    }

    /**
     * Creates and starts all new and/or modified sections, removes obsoletes,
     * keeps obtainables.
     * @param profile Configuration profile.
     * @param isUpdate Flag for log codes: {@code true} if the configuration
     *                 shall be updated, {@code false} if it shall be initialized.
     * @exception ConfigurationException if the configuration could not be read
     *            or when an update is already running
     */
    private void updateLoggingConfig(Profile profile, boolean isUpdate) throws ConfigurationException {
        // check whether is already updating
        if (mIsUpdating.getAndSet(true))
            throw new ConfigurationException("an update of the logging configuration is already running");

        // The finally block clears mIsUpdating on every exit, including failures.
        try {
            // get all known sections and group them by their reporter type
            Map<ReporterType, SortedSet<String>> config = new TreeMap<ReporterType, SortedSet<String>>();
            for (String section: profile.getSections().keySet()) {
                ReporterType type = ReporterType.get(section);
                if (type == ReporterType.UNDEF) continue;
                SortedSet<String> list = config.get(type);
                if (list == null) config.put(type, list = new TreeSet<String>());
                // With mMax 1, a second ConsoleLogging section aborts the whole update. -1
                // disables the check.
                if (type.mMax >= 0 && list.size() >= type.mMax)
                    throw new ConfigurationException("too many sections: '" + section + "' (max = " + type.mMax + ")");
                list.add(section);
            }

            // copy all receivers and create new ones if necessary
            Map<String, AbstractReportReceiver> loggers = new TreeMap<String, AbstractReportReceiver>();

            // serialize the update
            synchronized (this) {
                // The finally block below rolls back whenever mLogReceivers has not been replaced
                // by the new map.
                try {
                    // set active for all existing sections & create new if necessary
                    for (ReporterType type: ReporterType.values()) {
                        // Types without a factory are skipped silently here, and an existing
                        // receiver of such a type is then stopped as removed.
                        if (type.mFactory != null) { // if a module for the reporter type exists
                            SortedSet<String> list = config.get(type); // get profile sections of this type
                            if (list != null)
                              for (String section: list) {
                                Configuration cfg = Configuration.valueOf(profile, section);
                                // Receivers are matched to their previous instance by section
                                // name.
                                AbstractReportReceiver logger = mLogReceivers.get(section);
                                    try {
                                        if (logger == null) {
                                            // create a new instance
                                            loggers.put(section, type.mFactory.newInstance(cfg, mProdInfo));
                                            if (isUpdate) LOG.log(LogCode.SRV_1302, section);
                                        } else if (!logger.mConfig.equalsEntries(cfg)) {
                                            // stop the old instance and create a new one
                                            logger.stop();
                                            // The old instance is already stopped at this point.
                                            // If creation throws, it is restarted only by the
                                            // rollback, and only during an update.
                                            AbstractReportReceiver replacement = type.mFactory.newInstance(cfg, mProdInfo);
                                            // the replacement goes on from the old one's last message
                                            replacement.mFirstId = logger.mFirstId;
                                            loggers.put(section, replacement);
                                            LOG.log(LogCode.SRV_1301, section);
                                        } else {
                                            // copy the existing logging reporter (configuration not modified)
                                            loggers.put(section, logger);
                                            // An unchanged receiver is the same object in both
                                            // maps, so the rollback must not stop it.
                                            LOG.log(LogCode.SRV_1303, section);
                                        }
                                    } catch (ConfigurationException e) {
                                        // Failure is logged only for updates. Rethrowing aborts
                                        // all remaining sections.
                                        if (isUpdate) LOG.log(LogCode.SRV_1306, section);
                                        throw e;
                                    }
                                }
                            }
                        }

                        // deactivate all others
                        for (AbstractReportReceiver logger: mLogReceivers.values()) {
                            // If the old receiver is not in the new map of receivers then
                            // it was not updated but removed now (-> stop it).
                            if (!loggers.containsKey(logger.getSection())) {
                                // Removed receivers are stopped before any new receiver starts.
                                // They stay in mLogReceivers, so a failed update restarts them.
                                logger.stop();
                                LOG.log(LogCode.SRV_1304, logger.getSection());
                            }
                        }
                        // start the new and updated receivers
                        startLogReceivers(loggers);

                        // put receivers to the new map
                        mLogReceivers = loggers;

                    } finally {
                        // Terminate all new and updated receivers if the update fails.
                        // The map containing all currently active receivers is
                        // still running on its state before the update was started.
                        // If everything is okay then mLogReceivers now contains all new
                        // and updated receivers from the map loggers.
                        if (mLogReceivers != loggers) {
                            // Only instances created during this update are stopped. Instances
                            // shared with the old map keep running.
                            for (AbstractReportReceiver logger: loggers.values())
                                if (!mLogReceivers.containsValue(logger)) logger.stop();

                            // restart all still running reporters if an error occurred
                            if (isUpdate) {
                                // This restarts every old receiver, including those stopped above.
                                // If a restart throws, that exception replaces the original one.
                                startLogReceivers(mLogReceivers);
                                LOG.log(LogCode.SRV_1305);
                            }
                        }
                    }
                }
            } finally {
                // Cleared in every case, so a failed update does not block the next one.
                mIsUpdating.set(false);
        }
    }

    /**
     * Starts all enabled logging receivers.
     * @param logReceivers Logging receivers to start.
     * @throws ConfigurationException if a receiver could not be started.
     */
    private void startLogReceivers(Map<String, AbstractReportReceiver> logReceivers)
    throws ConfigurationException {
        // Disabled receivers are skipped. The first failure ends the loop, leaving later receivers
        // unstarted.
        for (AbstractReportReceiver logger: logReceivers.values())
            if (!logger.isEnabled()) {
                // nothing
            } else try {
                logger.start();
            } catch (ConfigurationException e) {
                // The cause's message is kept without its stack trace. Other exceptions below
                // include the stack trace when available.
                throw new ConfigurationException("cannot start [" + logger.getSection() + "] because of: " + e.getMessage());
            } catch (Exception e) {
                throw new ConfigurationException("cannot start [" + logger.getSection() + "] because of: " + SysTool.getMessageOrStackTrace(e));
            }
    }

}
