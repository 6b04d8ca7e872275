package com.brirodor.dataformat.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A Message's interface that provides access to the contained fields (accessed
 * by the field's ISO number) and read/write access to the MTI.
 * 
 */
public interface Message {

	/**
	 * <p>
	 * Reads this message's current value from <code>is</code>.
	 * </p>
	 * <p>
	 * See {@link FieldDescription#read(InputStream)} and
	 * {@link #write(OutputStream)} for further information about how field
	 * values are represented in an input or output stream, respectively.
	 * </p>
	 * 
	 * @param is
	 * @throws DataFormatException if the stream doesn't match the field description's
	 * format, or if the value is not valid for the field description.
	 * @throws IOException if the stream can't be read.
	 */
	public void read(InputStream is) throws DataFormatException, IOException;
	
	/**
	 * <p>
	 * Writes this field's current value to <code>os</code>.
	 * </p>
	 * <p>
	 * See {@link FieldDescription#write(OutputStream, Object)} and
	 * {@link #read(InputStream)} for further information about how field
	 * values are represented in an input or output stream, respectively.
	 * </p>
	 * 
	 * @param os
	 * @throws DataFormatException if the field doesn't have a value, or if the value is
	 * not valid for the field description.
	 * @throws IOException if the stream can't be written to.
	 */
	public void write(OutputStream os) throws DataFormatException, IOException;
	
	/**
	 * Returns reference to the message's {@link Field} instance (it might contain a
	 * <code>null</code> value).
	 * 
	 * @param fieldNumber
	 * @return reference to the message's {@link Field} instance (
	 * 	it might contain a <code>null</code> value)
	 * @throws DataFormatException if the field doesn't have a value, or if the value is
	 * not valid for the field description.
	 */
	public Field<?> getField(int fieldNumber) throws DataFormatException;
	
	/**
	 * <p>
	 * Assigns a {@link Field} instance to the message if it is missing (or
	 * returns the existing field). Similar to {@link #getField}
	 * except that it does not return <code>null</code> instances if the
	 * respective field does not yet have a value.
	 * </p>
	 * <p>
	 * If this object contains a field for the specified <code>fieldNumber</code>,
	 * then this method does not modify the message and behaves identically to
	 * {@link #getField}.
	 * </p>
	 * 
	 * @param fieldNumber
	 * @return reference to the message's {@link Field} instance of the
	 * 	specified <code>fieldNumber</code>.
	 * @throws DataFormatException
	 */
	public Field<?> addField(int fieldNumber) throws DataFormatException;

	/**
	 * Returns a list of fields' ISO numbers whose values were set, initialised or
	 * read by previous calls of {@link #addField(int)} or
	 * {@link #read(InputStream)}.
	 * 
	 * @return reference to the list of fields' ISO numbers that were added to the message 
	 */
	public List<Integer> getAvailableFields();
	
	/**
	 * Returns the MTI associated with this message if classification scheme supports this.
	 * 
	 * @return the MTI string or <code>null</code> if the message does not have an MTI
	 * 	 */
	public String getMti();

	/**
	 * Sets the MTI to <code>mti</code> (or removes it if <code>mti</code> is <code>null</code>.
	 * 
	 * @param mti
	 * @throws DataFormatException if <code>mti</code> is invalid for the field
	 * 	description.
	 */
	public void setMti(String mti) throws DataFormatException;
	
	/**
	 * Returns the header associated with this message if header is supported.
	 * 
	 * @return the header object or <code>null</code> if no header is associated with the message.
	 */
	public Header getHeader();
    
}
