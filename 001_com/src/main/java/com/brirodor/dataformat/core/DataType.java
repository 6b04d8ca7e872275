package com.brirodor.dataformat.core;

import com.brirodor.shared.util.Copyable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In AbstractDataType, read consumes exactly the given length and write emits exactly maxLength
 * bytes. getLength there is the encoder's byte size without padding, so write needs maxLength >=
 * getLength(value), or it throws DataFormatException.
 */
public interface DataType<T> extends Copyable<DataType<T>> {

	/**
	 * Reads <code>maxLength</code> bytes from <code>inputStream</code> and
	 * transforms the result to the data type's value domain.  
	 *
	 * @param inputStream
	 * @param maxLength
	 * @return the value decoded from the input stream.
	 * @throws DataFormatException if data in <code>inputStream</code> doesn't match the number and/or
	 * type of values specified by the field factory.
	 * @throws IOException if the input stream can't be read.
	 */
	public T read(InputStream inputStream, int maxLength) throws DataFormatException, IOException;

	/**
	 * Transforms <code>value</code> to a sequence of bytes as required by
	 * the data type (e.g. by padding it adequately) and writes
	 * <code>maxLength</code> bytes to <code>outputStream</code>. 
	 *
	 * @param outputStream
	 * @param value
	 * @param maxLength the fixed number of bytes to be written to <code>outputStream</code>
	 * @throws DataFormatException if <code>value</code> is invalid for this data type.
	 * @throws IOException if the output stream can't be written to.
	 */
	public void write(OutputStream outputStream, T value, int maxLength) throws DataFormatException,
			IOException;

	/**
	 * Checks whether <code>value</code> is valid for this data type.
	 *  
	 * @param value
	 * @return <code>true</code> if <code>value</code> is valid, and <code>false</code> otherwise.
	 */
	public boolean isValid(T value);

	/**
	 * Returns the maximal number of number of bytes needed to represent <code>value</code> using
	 * this data type (this includes padding bytes).  
	 *  
	 * @param value
	 * @return the maximal number of number of bytes needed to represent <code>value</code> using
	 * this data type.
	 */
	public int getLength(T value);
	
	/**
	 * Returns the data type's value domain.  
	 *  
	 * @return the data type's value domain.
	 */
	public Class<T> getValueType();

	/**
	 * Creates a copy of this fdata type and all its members.
	 *
	 * @return the new data type instance 
	 */
	public DataType<T> copy();

}
