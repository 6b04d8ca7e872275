/*
 * Converts between the server's LogLevel and Log4j's Level in both directions and changes Log4j
 * configuration at runtime. Log4jLoggerTarget uses the two converters for every level check, set
 * and get. setLoggerLevel applies one logger's level on top of the current setup, while
 * reloadLog4jProperties replaces the whole setup with log4j.properties from the classpath.
 */
package com.brirodor.server.logging;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;

/**
 * Contains utility methods to set the log4j level dynamically.
 */
public class Log4jUtils {
	/*===========*
	 * Constants *
	 *===========*/
	private static final String LOG4J_LOGGER_PREFIX = "log4j.logger.";

	/*===================*
	 * Utility Functions *
	 *==================*/

	public static void setLoggerLevel(final String loggerName, final Level logLevel) {
		if (loggerName != null && logLevel != null) {
			Properties newProperties = new Properties();
			// Builds a single property such as "log4j.logger.com.a" = "DEBUG", so only that logger
			// is named in what gets applied.
			newProperties.setProperty(LOG4J_LOGGER_PREFIX + loggerName, logLevel.toString());
			PropertyConfigurator.configure(newProperties);
		}
	}

	public static void reloadLog4jProperties() throws IOException {
		URL log4jUrl = Loader.getResource("log4j.properties");
		if (log4jUrl == null) {
			throw new IOException("could not find log4j.properties file in classpath");
		}

		Properties newProperties = new Properties();
		try {
			final BufferedInputStream istream = new BufferedInputStream(
					new FileInputStream(log4jUrl.toURI().getPath()));
			try {
				newProperties.load(istream);
			} finally {
				istream.close();
			}
		} catch (URISyntaxException e) {
			// URI syntax errors are wrapped so callers handle only IOException.
			throw new IOException(e);
		}

		// Resetting first means settings absent from the reread file do not survive the reload.
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(newProperties);
	}

	public static LogLevel getLogLevel(final Level level) {
		if (level == null) {
			return LogLevel.UNDEF;
		}

		// LogLevel has no OFF or ALL, so OFF becomes FATAL and ALL becomes TRACE. Custom levels
		// above FATAL become FATAL, and any other unknown level becomes DEBUG.
		switch (level.toInt()) {
		case Level.OFF_INT:
		case Level.FATAL_INT:
			return LogLevel.FATAL;

		case Level.TRACE_INT:
		case Level.ALL_INT:
			return LogLevel.TRACE;

		case Level.DEBUG_INT:
			return LogLevel.DEBUG;

		case Level.INFO_INT:
			return LogLevel.INFO;

		case Level.WARN_INT:
			return LogLevel.WARN;

		case Level.ERROR_INT:
			return LogLevel.ERROR;

		default:
			if (level.toInt() > Level.FATAL_INT) {
				return LogLevel.FATAL;
			}
			return LogLevel.DEBUG;
		}
	}

	public static Level getLog4jLevel(final LogLevel logLevel) {
		// Both null and UNDEF give Level.ALL, so setting UNDEF on a Log4j target enables every
		// message.
		if (logLevel == null) {
			return Level.ALL;
		}

		switch (logLevel) {
		case TRACE:
			return Level.TRACE;

		case DEBUG:
			return Level.DEBUG;

		case INFO:
			return Level.INFO;

		case WARN:
			return Level.WARN;

		case ERROR:
			return Level.ERROR;

		case FATAL:
			return Level.FATAL;

		default:
			return Level.ALL;
		}
	}
}
