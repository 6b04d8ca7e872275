package com.brirodor.shared.io;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Wraps a stream so that close() leaves the wrapped stream open. Close does not flush either, so
 * call flush() before letting go of it.
 */
public class UnclosableOutputStream extends FilterOutputStream {

	/***************************************************************
	 * 
	 * 						Constructor
	 * 
	 ***************************************************************/

	public UnclosableOutputStream(OutputStream out) {
		super(out);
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
