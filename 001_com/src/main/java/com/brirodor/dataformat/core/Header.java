package com.brirodor.dataformat.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * A collection of metadata preceding a message in a <i>stream</i> used for
 * communication purposes.
 * </p>
 * 
 */
public interface Header {
	
	/**
	 * <p>
	 * Reads the header's current value from <code>is</code>.
	 * </p>
	 * <p>
	 * See {@link #write(OutputStream)} for further information about how
	 * field values are represented in an input or output stream, respectively.
	 * </p>
	 * 
	 * @param is
	 * @throws DataFormatException if the stream doesn't match the field description's
	 * format.
	 * @throws IOException if the stream can't be read.
	 */
	public void read(InputStream is) throws IOException, DataFormatException;
	
	/**
	 * <p>
	 * Writes the header's current value to <code>os</code>.
	 * </p>
	 * <p>
	 * See {@link #read(InputStream)} for further information about how
	 * header values are represented in an input or output stream, respectively.
	 * </p>
	 * 
	 * @param os
	 * @throws DataFormatException if the header doesn't have a value, or if the value is
	 * not valid for the header description.
	 * @throws IOException if the stream can't be written to.
	 */
	public void write(OutputStream os) throws IOException, DataFormatException;
	
}
