package com.brirodor.server.logging;

import com.elsatra.common.SysTool;

import java.io.Serializable;

/**
 * The class LogMessage represents a simple log message.
 */
public class LogMessage implements Serializable {
	/**
	 * The UID of the class.
	 */
	private static final long serialVersionUID = 1;

	/*
	 * Constants.
	 */
	/**
	 * The length of the number in the message identifier.
	 */
	public static final int MSG_NR_LEN = 4;

	/**
	 * Zero padding for the number in the message identifier, which has to have
	 * 4 digits.
	 */
	private static final String MSG_NR_PREFIX = SysTool.newString('0', MSG_NR_LEN);

	/*
	 * Member attributes.
	 */
	/**
	 * The module from which this log message is called.
	 */
	private final LogModule mLogModule;

	/**
	 * The message identifier.
	 */
	private final String mMsgIdent;

	/**
	 * The log level of the message.
	 */
	private final LogLevel mLogLevel;

	/**
	 * The unique identifier of the server on which the message occurred.
	 */
	private final int mServerId;

	/**
	 * The body text of the log message.
	 */
	private final String mText;

	/**
	 * Optional properties of the message; not serialized.
	 */
	private final transient LogMessageProperties mProperties;

	/**
	 * Constructor.
	 */
	public LogMessage(final LogModule logModule, final int msgNr, final int serverId, final LogLevel logLevel,
			final String text, final LogMessageProperties properties) {
		super();
		mLogModule = logModule;
		// Zero padding followed by keeping the last four characters gives 51 -> "0051". For 12345
		// the result is "2345", so digits above four are dropped.
		final String tmpMsgNr = MSG_NR_PREFIX + msgNr;
		// The identifier is the module name plus four digits, e.g. "SRV0051". A null module throws
		// here.
		mMsgIdent = logModule.getName() + tmpMsgNr.substring(tmpMsgNr.length() - MSG_NR_LEN);
		mLogLevel = logLevel;
		mServerId = serverId;
		mText = text;
		// The properties are transient, so they are null after deserialization and toString then
		// leaves them out.
		mProperties = properties;
	}

	/**
	 * Constructor.
	 */
	public LogMessage(final LogModule logModule, final int msgNr, final int serverId, final LogLevel logLevel,
			final String text) {
		this(logModule, msgNr, serverId, logLevel, text, null);
	}

	/**
	 * Returns the module from which this log message is called.
	 *
	 * @return The module from which this log message is called.
	 */
	public LogModule getLogModule() {
		return mLogModule;
	}

	/**
	 * Returns the message identifier.
	 *
	 * @return The message ID.
	 */
	public String getMsgIdent() {
		return mMsgIdent;
	}

	/**
	 * Returns the log level of the message.
	 *
	 * @return The log level.
	 */
	public LogLevel getLogLevel() {
		return mLogLevel;
	}

	/**
	 * Returns the unique identifier of the server on which the message
	 * occurred.
	 *
	 * @return The unique identifier of the server on which the message occurred.
	 */
	public int getServerId() {
		return mServerId;
	}

	/**
	 * Returns the body text of the log message.
	 *
	 * @return The body text.
	 */
	public String getText() {
		return mText;
	}

	/**
	 * Returns the properties - if any - of a log message.
	 *
	 * @return Either <code>null</code> if no properties are available or an
	 *         instance of the {@link LogMessageProperties} class providing
	 *         access to the properties of the message.
	 */
	public LogMessageProperties getProperties() {
		return mProperties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// For example, "0 | SRV0051 | I | done", with " | " and the properties appended only when
		// present.
		return mServerId + " | " + mMsgIdent + " | " + mLogLevel + " | " + mText
				+ (mProperties == null ? "" : " | " + mProperties);
	}
}
