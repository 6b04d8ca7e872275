package com.brirodor.server.plugin.matrix;

/**
 * This exception will be thrown by a {@link MatrixParser} on syntactical
 * errors.
 * 
 */
public class MatrixParserException extends Exception {
	public MatrixParserException(String message) {
		super(message);
	}
	
	/**
	 * Keeps the underlying cause for diagnostics along with the message.
	 */
	public MatrixParserException(String message, Throwable rootCause) {
		super(message, rootCause);
	}
}
