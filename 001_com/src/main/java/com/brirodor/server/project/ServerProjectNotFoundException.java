package com.brirodor.server.project;

/**
 * Exception that is thrown if a server project cannot be found.
 */
public class ServerProjectNotFoundException extends Exception {

	/**
	 * The constructor is package-private, so only this package creates it.
	 */
	ServerProjectNotFoundException(String message) {
		super(message);
	}
	
}
