package com.brirodor.server.plugin.matrix;

/**
 * This exception will be thrown by a {@link MatrixFormatter} on syntactical or
 * recoverable semantic errors.
 * 
 */
public class MatrixFormatterException extends Exception {
	/**
	 * Failures raised here are reported by the calling plugin through handleError rather than
	 * propagated.
	 */
	public MatrixFormatterException(String message) {
		super(message);
	}
}
