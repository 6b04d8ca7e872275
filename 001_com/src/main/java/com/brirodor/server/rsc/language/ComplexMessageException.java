package com.brirodor.server.rsc.language;

/**
 * Extension of {@link Exception} which can be used to return a message ID with replacement parameters and a default
 * message.
 * 
 */
public class ComplexMessageException extends Exception {

	/** message ID */
	private final String mId;
	/** message replacement parameter */
	private final Object[] mArgs;

	/**
	 * constructor
	 * 
	 * @param id
	 *            message id for language translation
	 * @param message
	 *            message, which is used if no message for the language can be found in the resource files
	 * @param args
	 *            message replacement parameter
	 */
	public ComplexMessageException(String id, String message, Object... args) {
		// The default message becomes getMessage(), so it appears wherever the id is not looked
		// up.
		super(message);
		mId = id;
		// The array is stored as passed, without a copy.
		mArgs = args;
	}

	/**
	 * Returns the message id, which can be used to look up a message in the language resource files.
	 * 
	 * @return message id
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Returns the array with the message arguments.
	 * 
	 * @return message replacement parameter
	 */
	public Object[] getArgs() {
		return mArgs;
	}

}
