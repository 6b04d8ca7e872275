package com.brirodor.server.logging;

/**
 * The TransactionLogger should be used to gather transaction of a certain BriroDor service for further statistical analysis.
 */
public class TransactionLogger {
    /**
     * The name of the transaction logger. Having different names for different transaction loggers makes it easier to configure
     * them independently (for example logging to different files).
     */
    private final String mName;

    /**
     * The underlying logger that will finally write the transaction related messages.
     */
    private final Logger mLogger;

    /**
     * Constructor.
     * 
     * @param name
     *            The transaction logger's name.
     */
    public TransactionLogger(final String name) {
        mName = name;
        // The prefix yields logger names like "TransactionLogger.orders", which can be configured
        // separately. Equal names share one underlying Logger.
        mLogger = Logger.getLogger("TransactionLogger." + mName);
    }

    /**
     * This method writes out transaction information and allows to add complex properties to the message.
     * 
     * @param loglevel
     *            The message's log level.
     * @param properties
     *            The message's properties (may be null).
     * @param description
     *            The message's description.
     */
    public void log(final LogLevel loglevel, final LogMessageProperties properties, final String description) {
        // Every transaction message uses the same description and therefore one identifier. The
        // caller's level overrides the description's level, the description string is the only
        // format parameter, and properties may be null.
        mLogger.log(loglevel, properties, LogCode.SRV_0051, description);
    }

    /**
     * Tests, whether this transaction logger is enabled for a given log level.
     * 
     * @param loglevel
     *            The log level to test for.
     * @return True if the transaction logger is enabled for the given log level.
     */
    public boolean isEnabledFor(final LogLevel loglevel) {
        // Callers can check this before gathering properties, which are built even when the level
        // is disabled.
        return mLogger.isEnabledFor(loglevel);
    }
}
