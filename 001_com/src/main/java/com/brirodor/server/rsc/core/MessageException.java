package com.brirodor.server.rsc.core;

/**
 * Checked exception whose message may be translated for the user.
 */
public class MessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageException(String message) {
		super(message);
	}

}
