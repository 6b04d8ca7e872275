package com.brirodor.server.api.plugin;

/**
 * Exception for initialization of plugins
 */
public class PluginInitializationException extends Exception {
	/**
	 * Fixed serial ID keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception
	 *
	 * @param errorMessage with error message
	 */
	public PluginInitializationException(String errorMessage) {
		super(errorMessage);
	}


	/**
	 * creates an exception
	 *
	 * @param errorMessage error message
	 * @param cause	original exception
	 */
	public PluginInitializationException(String errorMessage, Throwable cause) {
		// Chains the cause so its stack trace stays available.
		super(errorMessage, cause);
	}

}
