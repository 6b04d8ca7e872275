package com.brirodor.server.logging;

/**
 * Simple console logger target used when no Log4j implementation is found in
 * the classpath.
 */
public class ConsoleLoggerTarget implements LoggerTarget {
	/*
	 * -----------------
	 * Member attributes
	 * -----------------
	 */

	/**
	 * loglevel that is currently set.
	 */
	private LogLevel mLogLevel = LogLevel.INFO;

	/*
	 * ----------------------------------------
	 * Implementation of 'LoggerTarget' methods
	 * ----------------------------------------
	 */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void log(final LogMessage logMessage) {
		// Null messages are dropped without output.
		if (logMessage == null) {
			return;
		}

		// The level is not checked here; Logger.log filters first. ERROR and FATAL go to stderr,
		// and every other level goes to stdout, including UNDEF via default.
		switch (logMessage.getLogLevel()) {
		case ERROR:
		case FATAL:
			// For messages with level ERROR and FATAL, write them to STDERR
			System.err.println(logMessage);
			break;

		case DEBUG:
		case INFO:
		case TRACE:
		case WARN:
		default:
			// Otherwise write them to STDOUT
			System.out.println(logMessage);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabledFor(final LogLevel logLevel) {
		// With the default INFO threshold, INFO, WARN, ERROR and FATAL pass, while DEBUG and TRACE
		// do not.
		return mLogLevel.isEnabledFor(logLevel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLogLevel(final LogLevel logLevel) {
		mLogLevel = logLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LogLevel getLogLevel() {
		return mLogLevel;
	}
}
