package com.brirodor.server.plugin.matrix;

import java.util.List;

/**
 * Formats a list of matrix items to a string.
 * 
 */
public interface MatrixFormatter extends Cloneable {

	/**
	 * Formats the specified matrix items (given as complete records) to a
	 * string.
	 * 
	 * @param refVarIndex
	 *            the matrix column index where resides the reference variable
	 * @param refVarLimit
	 *            the limit corresponding to the reference variable's last
	 *            matrix item
	 * @return a matrix string
	 * @throws MatrixFormatterException
	 *             on syntactical and recoverable semantic errors
	 */
	public String format(MatrixItemDescription[] itemDescriptions,
			List<List<Object>> records, int maxRecordCount, int refVarIndex,
			Object refVarLimit) throws MatrixFormatterException;

	/**
	 * Creates a 'light weight' copy of this <code>MatrixFormatter</code>
	 * instance where the cloned instance shares the same configuration object,
	 * but has its own internal caches.
	 * 
	 * @return a 'light weight' copy of this <code>MatrixFormatter</code>
	 *         instance
	 */
	public MatrixFormatter copy();

}
