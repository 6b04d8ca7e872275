package com.brirodor.dataformat.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * The representation of a single field of a {@link Message}.
 * </p>
 * <p>
 * A field has a value, which can be <code>null</code>, managed by a
 * {@link FieldDescription} instance associated with the field.
 * </p>
 * <p>
 * Unlike {@link FieldDescription} classes, implementing classes of which must
 * be thread-safe, implementing classes of the {@link Field} interface do not
 * have to be thread safe.
 * </p>
 * 
 * @param T data type of the field's value.	
 */
public interface Field<T> {

	/**
	 * <p>
	 * Reads this field's current value from <code>is</code>.
	 * </p>
	 * <p>
	 * See {@link FieldDescription#read(InputStream)} and
	 * {@link #write(OutputStream)} for further information about how field
	 * values are represented in an input or output stream, respectively.
	 * </p>
	 * 
	 * @param is
	 * @throws DataFormatException if the stream doesn't match the field description's
	 * format.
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
	 * <p>
	 * Returns this field's current value.
	 * </p>
	 * <p>
	 * The value may be <code>null</code>, and it implements value semantics
	 * if it is a sequence of primitive types or {@link String} instances.
	 * </p>
	 * 
	 * @return this field's current value.
	 */
	public T getValue();

	/**
	 * <p>
	 * Sets this field's current value.
	 * </p>
	 * 
	 * @param value the value to be set, may be <code>null</code>.
	 * @throws DataFormatException if <code>value</code> is invalid for the field
	 * 	description.
	 */
	public void setValue(T value) throws DataFormatException;
	
	/**
	 * <p>
	 * Sets this field's current value from an untyped object.
	 * </p>
	 * 
	 * @param value the value to be set, may be <code>null</code>.
	 * @throws DataFormatException if <code>value</code> is invalid for the field
	 * 	description.
	 * @throws ClassCastException if <code>value</code>'s class is not <code>T</code>.
	 */
	public void setObjectValue(Object value) throws DataFormatException;
	
}
