package com.brirodor.server.rsc.language;

/**
 * Represents a warning, which consists of a message ID, a default message and a list of replacement parameters.
 * 
 */
public class Warning {

	/** the warning ID, which is used for message lookup */
	private final String mId;
	/** the default message, if there is no message with mId found */
	private final String mMessage;
	/** the parameter array used to replace the parameter place holders in the found message */
	private final Object[] mArgs;

	/**
	 * constructor
	 * 
	 * @param id
	 *            message id for language translation
	 * @param message
	 *            default message
	 * @param args
	 *            array of replacement parameter
	 */
	public Warning(String id, String message, Object... args) {
		// The id is used for the lookup, and the message is used when no translation exists.
		mId = id;
		mMessage = message;
		// The array is kept as passed, so later changes by the caller appear in getArgs().
		mArgs = args;
	}

	/**
	 * Returns the message ID.
	 * 
	 * @return message ID
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Returns the default message.
	 * 
	 * @return default message
	 */
	public String getMessagge() {
		return mMessage;
	}

	/**
	 * Returns the array of replacement parameters for the default message.
	 * 
	 * @return replacement parameters for the default message
	 */
	public Object[] getArgs() {
		return mArgs;
	}

}
