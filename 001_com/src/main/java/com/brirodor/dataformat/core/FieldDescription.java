package com.brirodor.dataformat.core;

import com.brirodor.shared.util.Copyable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * A prescription specifying how the bit sequence representing a field's value
 * is to be interpreted.
 * </p>
 * <p>
 * When used to read or write data from or to a stream, a field description
 * just interprets an existing bit sequence without making any assumptions as
 * to where it came from. Apart from representing the format of the field's
 * value, a field description may furthermore check values passed to it for
 * validity.
 * </p>
 * <p>
 * Implementing classes have to be thread-safe to support concurrency with
 * an instance (or a copy of it created by {@link #copy()}) being shared among
 * several threads accessing a {@link Field} that is associated to the field
 * description. Please refer to the class's documentation for further restrictions
 * on class design and implementation.
 * </p>
 * 
 * @param <T> class of the field's getValue. Objects of this class must
 * 	respect value semantics and are validated when passed to a field
 * 	description by calling {@link #checkValue checkValue}. Standard Java
 *  classes mirroring primitive types implement value semantics, strings
 *  and arrays of primitive elements do so, too.
 */
public interface FieldDescription<T> extends Copyable<FieldDescription<T>> {
	
	/**
	 * <p>
	 * Creates a copy of this field description.
	 * </p>
	 * <p>
	 * The copy is does not share data with the field description it is
	 * derived from, but is an equivalent (in the comparator) field
	 * description.
	 * </p> 
	 *
	 * @return the new field description instance 
	 */
	public FieldDescription<T> copy();

	/**
	 * Creates a new Field instance associated to this field description.
	 *  
	 * @return a new field instance.
	 */
	public Field<T> newField();
	
	/**
	 * Reads the field's value from <code>is</code> and returns it, prepares the
	 * resulting value for field assignment.
	 * 
	 * <p>
	 * The method must adhere to the following contract:
	 * <ul>
	 *   <li>The field description must interpret the bit sequence read from
	 *     <code>is</code> without touching the stream's head in case of deviating
	 *     format instructions or throwing an exception in case of invalid data.</li>
	 *   
	 * 	 <li>The values provided by <code>is</code> must be checked for validity
	 *     using {@link #checkValue checkValue} before being passed to a field.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param is
	 * @return the value read from <code>is</code> to be assigned to the respective field
	 * @throws DataFormatException if data in <code>is</code> doesn't match the number and/or
	 * type of values specified by the field description.
	 * @throws IOException if the stream can't be read.
	 */
	public T read(InputStream is) throws DataFormatException, IOException;

	/**
	 * Writes <code>value</code> to <code>os</code> as required by the field description
	 * (e.g. by padding it adequately).
	 *  
	 * @param os
	 * @param value
	 * @throws DataFormatException if <code>value</code> is invalid for this encoder.
	 * @throws IOException if the stream can't be written to.
	 */
	public void write(OutputStream os, T value) throws DataFormatException, IOException;

	/**
	 * Checks whether <code>value</code> can be assigned to a field associated with this field description. 
	 *  
	 * @param value the value to be checked for validity, may be <code>null</code>
	 * @throws DataFormatException if <code>value</code> is not valid.
	 */
	public void checkValue(T value) throws DataFormatException;

}
