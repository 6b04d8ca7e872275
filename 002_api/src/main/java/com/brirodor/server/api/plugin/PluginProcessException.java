package com.brirodor.server.api.plugin;

/**
 * Exception for processing plugins
 */
public class PluginProcessException extends Exception {
	/**
	 * Fixed ID lets serialized exceptions deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	
	/**
	 * creates an exception
	 *
	 * @param errorMessage error message
	 */
	public PluginProcessException(String errorMessage) {
		super(errorMessage);
	}
	
	
	/**
	 * creates an exception
	 *
	 * @param errorMessage error message
	 * @param cause	original exception
	 */
	public PluginProcessException(String errorMessage, Throwable cause) {
		// Keeps cause reachable through getCause for logging.
		super(errorMessage, cause);
	}
}
