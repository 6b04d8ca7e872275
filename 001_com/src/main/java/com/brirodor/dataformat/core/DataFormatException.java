/*
 * Checked exception reporting data or values that don't fit a format.
 */
package com.brirodor.dataformat.core;

public class DataFormatException extends Exception {
	
	public DataFormatException(String msg) {
		super(msg);
	}
	
}
