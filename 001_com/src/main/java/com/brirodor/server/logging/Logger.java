package com.brirodor.server.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements a message logger.
 * <p>
 * It determines the target of the logging by itself. It uses a log4j-Logger if
 * Log4j can be loaded; otherwise it simply writes to
 * <code>System.out/System.err</code>.
 *
 */
public class Logger {

	/**
	 * Holds one Logger per name for the whole process. It is read and written only inside the
	 * synchronized getLogger.
	 */
	private static final Map<String, Logger> LOGGERS = new HashMap<String, Logger>();
	/**
	 * All loggers created without Log4j share this one target, so setLevel on any of them changes
	 * the level for all.
	 */
	private static LoggerTarget CONSOLE_LOGGER_TARGET = new ConsoleLoggerTarget();

	/**
	 * The identifier of the server on which the logger will log messages.
	 */
	private static int sServerId = 0;

	/**
	 * Return the logger instance for the class <code>clazz</code>.
	 * 
	 * @param clazz
	 *            {@link Class} for which the logger instance should be returned.
	 * @return The requested logger instance.
	 */
	public static Logger getLogger(final Class<?> clazz) {
		// This uses the fully qualified class name and base 0, so it returns the same instance as
		// getLogger(clazz.getName()).
		return getLogger(clazz.getName(), 0);
	}

	/**
	 * Return the logger instance with name <code>name</code>.
	 *
	 * @param name
	 *            Name of the logger instance to return.
	 * @return The requested logger instance.
	 */
	public static Logger getLogger(final String name) {
		return getLogger(name, 0);
	}

	/**
	 * Return the logger instance for the class <code>clazz</code>.
	 * 
	 * @param clazz
	 *            {@link Class} for which the logger instance should be returned.
	 * @param msgNrBase
	 *            The message number base (this parameter is used to give additional logger specific message numbers to the message
	 *            components).
	 * @return The requested logger instance.
	 */
	public static Logger getLogger(final Class<?> clazz, final int msgNrBase) {
		return getLogger(clazz.getName(), msgNrBase);
	}

	/**
	 * Return the logger instance with name <code>name</code>.
	 *
	 * @param name
	 *            Name of the logger instance to return.
	 * @param msgNrBase
	 *            The message number base (this parameter is used to give additional logger specific message numbers to the message
	 *            components).
	 * @return The requested logger instance.
	 */
	public static synchronized Logger getLogger(final String name, final int msgNrBase) {
		// The first call fixes msgNrBase. Later calls with a different base still get the existing
		// logger, and the mismatch is reported only when assertions are enabled.
		Logger logger = LOGGERS.get(name);
		if (logger == null) {
			logger = new Logger(name, msgNrBase);
			LOGGERS.put(name, logger);
		} else {
			assert (logger.mMsgNrBase == msgNrBase)
					: name + " cannot have two different msgNrBase values for its Logger";
		}
		return logger;
	}

	/**
	 * Sets the unique identifier of the server on which the messages will occur.
	 * 
	 * @param serverId
	 *            The identifier of the server.
	 */
	public static void setServerId(final int serverId) {
		// This is shared by all loggers and read when each message is built, so only messages
		// created after the call carry the new id.
		sServerId = serverId;
	}

	/**
	 * Returns the unique identifier of the server on which the messages occurred.
	 * 
	 * @return The identifier of the server.
	 */
	public static int getServerId() {
		return sServerId;
	}

	/**************
	 * Attributes *
	 **************/

	/**
	 * The destination or target where messages will be logged to, e.g. Log4j. It will be the console target if a
	 * NoClassDefFoundError was caught that results from the absence of appropriate libraries in the classpath.
	 */
	private final LoggerTarget mLoggerTarget;

	/**
	 * Message ID base number for this logger.
	 */
	private final int mMsgNrBase;

	/**
	 * The constructor is only used internally; use the static <code>getLogger</code> method.
	 *
	 * @param name
	 *            Name of the logger.
	 * @param msgNrBase
	 *            The message number base (this parameter is used to give additional logger specific message numbers to the message
	 *            components).
	 */
	private Logger(final String name, final int msgNrBase) {
		LoggerTarget loggerTarget = null;
		try {
			// Creating the Log4j target throws NoClassDefFoundError when Log4j is missing from the
			// classpath. The console target is then used, and each new logger tries again.
			loggerTarget = new Log4jLoggerTarget(name);
		} catch (NoClassDefFoundError err) {
			loggerTarget = CONSOLE_LOGGER_TARGET;
		}
		mLoggerTarget = loggerTarget;
		mMsgNrBase = msgNrBase;
	}

	/**************
	 * Logging: Formatted Message *
	 **************/

	/**
	 * Log a message with a certain parameter of a <code>LogCode</code>.
	 * <p>
	 * A call of this method does exactly the same as <code>this.log(LogCode.getLogLevel(), logCode, paramValues)</code>.
	 * 
	 * @param logCodeDesc
	 *            The description of the message, which should be displayed.
	 * @param paramValues
	 *            The (optional) parameters, if the text to be displayed has some parameters inside.
	 */
	public void log(final LogMessageDescription logCodeDesc, final Object... paramValues) {
		// The shorter overloads forward here with a null prefix, offset 0 and no properties. The
		// description's level is used unless a level is passed.
		log(null, 0, logCodeDesc.getLogLevel(), null, logCodeDesc, paramValues);
	}

	/**
	 * Log a message with a certain parameter of a <code>LogCode</code>.
	 * 
	 * @param prefix
	 *            A prefix text that will be prepended to the message text, if not null.
	 * @param logCodeDesc
	 *            The description of the message, which should be displayed.
	 * @param paramValues
	 *            The (optional) parameters, if the text to be displayed has some parameters inside.
	 */
	public void log(final String prefix, final LogMessageDescription logCodeDesc, final Object... paramValues) {
		log(prefix, 0, logCodeDesc.getLogLevel(), null, logCodeDesc, paramValues);
	}

	/**
	 * Log a message with a certain parameter of a <code>LogCode</code>.
	 * 
	 * @param msgNrOffset
	 *            The offset which is used to create the message number of the message.
	 * @param logCodeDesc
	 *            The description of the message, which should be displayed.
	 * @param paramValues
	 *            The (optional) parameters, if the text to be displayed has some parameters inside.
	 */
	public void log(final int msgNrOffset, final LogMessageDescription logCodeDesc, final Object... paramValues) {
		log(null, msgNrOffset, logCodeDesc.getLogLevel(), null, logCodeDesc, paramValues);
	}

	/**
	 * Log a message with a certain parameter of a <code>LogCode</code>.
	 * 
	 * @param logLevel
	 *            The log level of the message.
	 * @param logCodeDesc
	 *            The description of the message, which should be displayed.
	 * @param paramValues
	 *            The (optional) parameters, if the text to be displayed has some parameters inside.
	 */
	public void log(final LogLevel logLevel, final LogMessageDescription logCodeDesc, final Object... paramValues) {
		log(null, 0, logLevel, null, logCodeDesc, paramValues);
	}

	/**
	 * Log a message with a certain parameter of a <code>LogCode</code>.
	 * 
	 * @param logLevel
	 *            The log level of the message.
	 * @param msgNrOffset
	 *            The offset which is used to create the message number of the message.
	 * @param logCodeDesc
	 *            The description of the message, which should be displayed.
	 * @param paramValues
	 *            The (optional) parameters, if the text to be displayed has some parameters inside.
	 */
	public void log(final LogLevel logLevel, final int msgNrOffset, final LogMessageDescription logCodeDesc,
			final Object... paramValues) {
		log(null, msgNrOffset, logLevel, null, logCodeDesc, paramValues);
	}

	/**
	 * Log a message with a certain parameter of a <code>LogCode</code>.
	 * 
	 * @param logLevel
	 *            The log level of the message.
	 * @param properties
	 *            Optional user defined properties that were gathered during the processing (for example transaction time,
	 *            statistical values, ...).
	 * @param logCodeDesc
	 *            The description of the message, which should be displayed.
	 * @param paramValues
	 *            The (optional) parameters, if the text to be displayed has some parameters inside.
	 */
	public void log(final LogLevel logLevel, final LogMessageProperties properties,
			final LogMessageDescription logCodeDesc, final Object... paramValues) {
		log(null, 0, logLevel, properties, logCodeDesc, paramValues);
	}

	/**
	 * Log a message with a certain parameter of a <code>LogCode</code>.
	 * 
	 * @param msgPrefix
	 *            A prefix text that will be prepended to the message text provided by the {@link LogCode}, if not null.
	 * @param msgNrOffset
	 *            The offset which is used to create the message number out of the message description.
	 * @param logLevel
	 *            The log level of the message.
	 * @param properties
	 *            Optional user defined properties that were gathered during the processing (for example transaction time,
	 *            statistical values, ...).
	 * @param logCodeDesc
	 *            The description of the message, which should be displayed.
	 * @param paramValues
	 *            The (optional) parameters, if the text to be displayed has some parameters inside.
	 */
	public void log(final String msgPrefix, final int msgNrOffset, final LogLevel logLevel,
			final LogMessageProperties properties, final LogMessageDescription logCodeDesc,
			final Object... paramValues) {
		// Formatting and message creation happen before the enabled check in log(LogMessage).
		// Callers can test isEnabledFor first to skip that work.
		String text = logCodeDesc.getMsgFormatter().format(paramValues);
		if (msgPrefix != null) {
			text = msgPrefix + text;
		}
		// The number is base + description number + offset, e.g. 1000 + 51 + 2 = 1053, shown as
		// "1053". Totals above 9999 lose their leading digits.
		log(new LogMessage(logCodeDesc.getLogModule(),
				mMsgNrBase + logCodeDesc.getMsgNr() + msgNrOffset, sServerId, logLevel,
				text, properties));
	}

	/**
	 * Log a message with a given text, using the message number and log level of a <code>LogCode</code>.
	 *
	 * @param text
	 *            The message text, used as it is.
	 * @param logCodeDesc
	 *            The description of the message, which should be displayed.
	 */
	public void log(final String text, final LogMessageDescription logCodeDesc) {
		// The text is used as is, with no formatter, offset or properties.
		log(new LogMessage(logCodeDesc.getLogModule(), mMsgNrBase + logCodeDesc.getMsgNr(), sServerId,
				logCodeDesc.getLogLevel(), text));
	}

	/**************
	 * Logging *
	 **************/

	/**
	 * Log a message.
	 *
	 * @param logMessage
	 *            The log message.
	 */
	public void log(final LogMessage logMessage) {
		// Disabled levels are dropped before the target sees them. A null message throws
		// NullPointerException here.
		if (!mLoggerTarget.isEnabledFor(logMessage.getLogLevel())) {
			return;
		}

		mLoggerTarget.log(logMessage);
	}

	/**************
	 * Log Level *
	 **************/

	/**
	 * Returns true if warn logging is turned on.
	 *
	 * @return True if warn logging is turned on.
	 */
	public boolean isWarnEnabled() {
		return mLoggerTarget.isEnabledFor(LogLevel.WARN);
	}

	/**
	 * Returns true if info logging is turned on.
	 *
	 * @return True if info logging is turned on.
	 */
	public boolean isInfoEnabled() {
		return mLoggerTarget.isEnabledFor(LogLevel.INFO);
	}

	/**
	 * Returns true if debug logging is turned on.
	 *
	 * @return True if debug logging is turned on.
	 */
	public boolean isDebugEnabled() {
		return mLoggerTarget.isEnabledFor(LogLevel.DEBUG);
	}

	/**
	 * Returns true if trace logging is turned on.
	 *
	 * @return True if trace logging is turned on.
	 */
	public boolean isTraceEnabled() {
		return mLoggerTarget.isEnabledFor(LogLevel.TRACE);
	}

	/**
	 * Returns true if the given level is turned on.
	 *
	 * @param level
	 *            The level to check.
	 * @return True if the given level is turned on.
	 */
	public boolean isEnabledFor(final LogLevel level) {
		return mLoggerTarget.isEnabledFor(level);
	}

	/**
	 * Set the log level for the logger target.
	 *
	 * @param level
	 *            The log level to set.
	 */
	public void setLevel(final LogLevel level) {
		// With Log4j this sets the named Log4j logger's level. Otherwise it sets the level of the
		// shared console target.
		mLoggerTarget.setLogLevel(level);
	}

	/**
	 * Return the log level of the logging target.
	 *
	 * @return The log level.
	 */
	public LogLevel getLevel() {
		// With Log4j this is UNDEF when the logger has no level of its own.
		return mLoggerTarget.getLogLevel();
	}
}
