package com.brirodor.server.plugin.matrix;

import java.util.List;

/**
 * Parses a matrix string and returns all contained records as list of strings.
 * <p>
 * The parsing only separates the string into its column values for
 * each contained matrix record and adapts the values on the character level
 * (replace character sequences with other character sequences).
 * </p>
 * 
 */
public interface MatrixParser extends Cloneable {

	/**
	 * Parses the specified matrix string and returns all contained matrix
	 * rows.
	 * 
	 * @param matrixString
	 *            the matrix string
	 * @return the matrix records,
	 * @throws MatrixParserException
	 *             on syntactical errors
	 */
	public List<List<String>> parse(String matrixString)
			throws MatrixParserException;

	/**
	 * Returns a list of warnings which occurred during the last call to
	 * {@link #parse(String)}.
	 * 
	 * @return a list of warnings
	 */
	public List<String> getWarnings();

	/**
	 * Creates a 'light weight' copy of this <code>MatrixParser</code> instance
	 * where the cloned instance shares the same configuration object, but has
	 * its own internal caches.
	 * 
	 * @return a 'light weight' copy of this <code>MatrixParser</code> instance
	 */
	public MatrixParser copy();

}
