package com.brirodor.server.plugin.matrix;

/**
 * Thrown if matrix properties are invalid.
 */
public class InvalidMatrixPropertiesException extends Exception {
	/**
	 * Package-private, so only classes in this package can throw it.
	 */
	InvalidMatrixPropertiesException(String text) {
		super(text);
	}
}
