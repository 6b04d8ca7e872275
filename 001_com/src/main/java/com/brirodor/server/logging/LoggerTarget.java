package com.brirodor.server.logging;

/**
 * Interface for different plugin targets where messages will be logged to.
 *
 */
public interface LoggerTarget {

	/**
	 * Log a message.
	 *
	 * @param logMessage
	 *            The log message to log.
	 */
	void log(LogMessage logMessage);

	/**
	 * Returns true if the given level is turned on.
	 *
	 * @param level
	 *            The level to check.
	 * @return True if the given level is turned on.
	 */
	boolean isEnabledFor(final LogLevel level);

	/**
	 * Set the log level of the messages to log.
	 *
	 * @param level
	 *            The level to set.
	 */
	void setLogLevel(final LogLevel level);

	/**
	 * Return the log level of the messages to log.
	 *
	 * @return The level.
	 */
	LogLevel getLogLevel();
}
