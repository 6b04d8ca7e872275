package com.brirodor.server.logging.reporter;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.Log4jUtils;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Date;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.nt.NTEventLogAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Reporter for Microsoft Windows platforms that can be displayed in the
 * MS Windows event log.
 * <p>
 * Remarks: Only one instance of this reporter is allowed in the configuration!
 */
public class WindowsReporter extends AbstractReportReceiver {
    /** The dummy logger passed to the log appender. */
    private static final Logger DUMMY_LOGGER = Logger.getLogger(WindowsReporter.class);

    /** {@code Level.ALL} for a more readable usage. */
    private static final Level LEVEL_ALL = Level.ALL;

    // appender layout
    private static final String APPENDER_LAYOUT = "%m"; // just the message itself

    static {
        // The level is set once at class load and is never changed afterwards.
        DUMMY_LOGGER.setLevel(LEVEL_ALL);
    }

    /**
     * Factory for creating and initializing new objects of
     * {@link WindowsReporter}.
     * <p>
     * Remarks: This object is {@code null} on non-Windows platforms.
     */
    public final static ReportReceiverFactory FACTORY = SysTool.isSystemWindows() ? //
    new ReportReceiverFactory() {
        @Override
        public WindowsReporter newInstance(Configuration config, String prodInfo) throws ConfigurationException {
            // The product info is ignored, and this factory exists only on Windows.
            return new WindowsReporter(config);
        }

    } : null;

    /** Windows event log appender. */
    private NTEventLogAppender mAppender = null;

    /**
     * Constructor
     *
     * @param config
     *            Configuration section.
     * @throws ConfigurationException
     */
    private WindowsReporter(Configuration config) throws ConfigurationException {
        super(config);
        // A disabled instance keeps a null appender. ReporterManager only starts enabled
        // receivers.
        if (mEnable) {
            // The section name becomes the event source name in the Windows event log.
            mAppender = new NTEventLogAppender(mName, new PatternLayout(APPENDER_LAYOUT));
        }
    }

    /**
     * Initializes anything specific to this log receiver during {@link #start()}.
     */
    @Override
    public void init() { /* no specifics to initialize */
    }

    /**
     * Formats a single message with the current mask and writes it to the
     * Windows event log.
     * <p>
     * The message text is split into lines which are formatted together
     * into one event log entry.
     * <p>
     * Remarks: Any {@link Throwable} caught when writing out the message is
     * only printed to the standard error stream.
     *
     * @param logMessage
     *            Message to report.
     * @param timestamp
     *            Timestamp when this message was created.
     */
    @Override
    protected void reportMessage(LogMessage logMessage, Date timestamp) {
        // A null line array means there is nothing to report.
        String[] lines = SysTool.getLines(logMessage.getText());
        if (lines == null) return; // ignore

        try {
            // generate() joins all lines into one string, so a multi-line message becomes a single
            // event log entry.
            LogLevel level = logMessage.getLogLevel();

            // generate the message line
            String msg = generate(mMask, logMessage.getMsgIdent(), logMessage.getServerId(), level.toString(), timestamp, lines);

            // pass the line to the appender and let him write it out
            LoggingEvent le = new LoggingEvent(Category.class.getName(),
                                               DUMMY_LOGGER,
                                               Log4jUtils.getLog4jLevel(level),
                                               msg,
                                               null);
            // With layout "%m" the appender writes msg unchanged, so all formatting comes from
            // generate().
            mAppender.doAppend(le);

        } catch (Throwable t) {
            // Everything, including Errors, is swallowed so that a logging failure never reaches
            // the caller.
            t.printStackTrace(); // just be tolerant
        }
    }

}
