package com.brirodor.server.plugin.matrix;

/**
 * Matrix Formats
 */
public enum MatrixFormat {
	/**
	 * CSV format
	 */
	CSV,
	/**
	 * XML format
	 */
	XML
}
