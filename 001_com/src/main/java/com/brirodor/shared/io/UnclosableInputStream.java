package com.brirodor.shared.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Wraps a stream so that close() leaves the wrapped stream open. Whoever owns the wrapped stream
 * still has to close it.
 */
public class UnclosableInputStream extends FilterInputStream {

	/***************************************************************
	 * 
	 * 						Constructor
	 * 
	 ***************************************************************/

	public UnclosableInputStream(InputStream in) {
		super(in);
	}
	
	/***************************************************************
	 * 
	 * 						Other Methods
	 * 
	 ***************************************************************/
	
	/**
	 * Overriding this, so an "unclosable" wrapper implementation is possible.
	 * This call is ignored.
	 */
	@Override
	public void close() {
		// Not doing anything because of the reasons above.
	}
	
}
