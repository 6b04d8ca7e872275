/*
 * Checked exception carrying only a message, declared by Compressor operations.
 */
package com.brirodor.shared.compression;

public class CompressorException extends Exception {

	public CompressorException(String message) {
		super(message);
	}

}
