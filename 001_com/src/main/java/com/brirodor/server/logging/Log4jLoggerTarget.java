package com.brirodor.server.logging;

/**
 * Wrapper around using Log4j as the log target.
 */
public class Log4jLoggerTarget implements LoggerTarget {
	/**
	 * The Log4j logger, which is the last phase of all logs.
	 */
	private final org.apache.log4j.Logger mLog4jLogger;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            String with the name of the logger.
	 */
	public Log4jLoggerTarget(final String name) {
		// Log4j returns one logger per name, so targets with equal names share their level.
		mLog4jLogger = org.apache.log4j.Logger.getLogger(name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void log(final LogMessage logMessage) {
		// The LogMessage itself is the Log4j message, so appenders print its toString form. A null
		// message throws here.
		mLog4jLogger.log(Log4jUtils.getLog4jLevel(logMessage.getLogLevel()), logMessage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabledFor(final LogLevel logLevel) {
		return mLog4jLogger.isEnabledFor(Log4jUtils.getLog4jLevel(logLevel));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLogLevel(final LogLevel logLevel) {
		mLog4jLogger.setLevel(Log4jUtils.getLog4jLevel(logLevel));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LogLevel getLogLevel() {
		// A Log4j logger without its own level returns null, which maps to UNDEF.
		return Log4jUtils.getLogLevel(mLog4jLogger.getLevel());
	}
}
