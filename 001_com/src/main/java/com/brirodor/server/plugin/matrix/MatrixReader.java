package com.brirodor.server.plugin.matrix;

import com.brirodor.cucrt.CalcUnitOutOfRangeException;
import com.brirodor.server.cuc.runtime.CucRuntime;
import com.brirodor.server.cuc.runtime.IncompatibleTypeException;
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.server.cuc.runtime.VariableCategorical;
import com.brirodor.server.cuc.runtime.VariableMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides access to variables of a matrix.
 * 
 * The CUC runtime object associated with the matrix reader is responsible for holding the variable values temporarily while extracting information 
 * from a MatrixVariable. The MatrixVariable's CUC itself is only responsible for providing meta data of the matrix (number of items, maximum record 
 * count, item names and item types) and safekeeping the MatrixVariable value.
 */
public class MatrixReader
{

	/**
	 * Predefined variable names for MatrixReader CUCs.
	 */
	private static final String CUC_IN_MATRIX = "IDVAR_MATRIX";
	/**
	 * These IDs must match the variable name IDs inside the deserialized CUC exactly.
	 */
	private static final String CUC_IN_RECORD_NUMBER = "IDVAR_RECORD_NUMBER";

	private static final String CUC_OUT_MATRIXPROPERTYMAXRECORDCOUNT = "IDVAR_MATRIXPROPERTYMAXRECORDCOUNT";
	private static final String CUC_OUT_MATRIXPROPERTYREFVARINDEX = "IDVAR_MATRIXPROPERTYREFVARINDEX";
	private static final String CUC_OUT_MATRIXPROPERTYREFVARLIMIT = "IDVAR_MATRIXPROPERTYREFVARLIMIT";
	private static final String CUC_OUT_MATRIXPROPERTYITEMCOUNT = "IDVAR_MATRIXPROPERTYITEMCOUNT";
	private static final String CUC_OUT_RECORD_COUNT = "IDVAR_RECORD_COUNT";
	private static final String CUC_OUT_AVAILABLE_ITEMS = "IDVAR_AVAILABLE_ITEMS";

	/**
	 * Every output whose ID starts with this prefix becomes a matrix item. Items keep the
	 * runtime's variable index order, which is also the order of values in a record.
	 */
	private static final String CUC_OUT_MATRIXITEM_PREFIX = "IDVAR_MATRIXITEM";

	/**
	 * Internal constants for frequently used values
	 */
	private static final List<List<Object>> NO_RECORD = Collections.emptyList();
	private static final Variable[] NO_VARIABLE = new Variable[0];
	private static final MatrixItemDescription[] NO_ITEM_DESCRIPTION = new MatrixItemDescription[0];

	/**
	 * CUC runtime associated with this matrix reader. This runtime is responsible for temporarily holding matrix item values 
	 * while extracting records from a matrix value.
	 */
	private CucRuntime mCucRuntime = null;

	/**
	 * Convenience references to fixed input and output variables
	 */
	private final VariableMatrix mMatrixVariable;
	private final Variable mRecordNumberVariable;

	private final Variable mMatrixPropertyMaxRecordCountVariable;
	private final Variable mMatrixPropertyRefVarIndexVariable;
	private final Variable mMatrixPropertyRefVarLimitVariable;
	private final Variable mMatrixPropertyItemCountVariable;
	private final Variable mRecordCountVariable;
	private final Variable mAvailableItemsVariable;

	private final Variable[] mMatrixItemVariables;
	private final MatrixItemDescription[] mMatrixItemDescriptions;

	private final int mMatrixMaxRecordCount;
	private final int mMatrixRefVarIndex;
	private final Object mMatrixRefVarLimit;

	/**
	 * Initializes a matrix reader with matrix properties contained in the CUC's properties.
	 * 
	 * @param serializedMatrixReader
	 *            A string representation of the Matrix reader for the values of properties contained in the encapsulated matrix variable CUC.
	 * @throws InvalidMatrixPropertiesException
	 *             if the matrix reader could not be initialized (serialized matrix variable is corrupt).
	 */
	public MatrixReader(final String serializedMatrixReader) throws InvalidMatrixPropertiesException
	{
		// Any failure while creating the runtime is rethrown as InvalidMatrixPropertiesException,
		// so callers handle a single exception type.
		try
		{
			mCucRuntime = new CucRuntime();
		}
		catch (Exception e)
		{
			throw new InvalidMatrixPropertiesException(e.getMessage());
		}
		
		if (!mCucRuntime.deserializeMatrixReader(serializedMatrixReader))
		{
			mCucRuntime.destroy();
			throw new InvalidMatrixPropertiesException("could not deserialize matrix reader from properties: " + serializedMatrixReader);
		}

		List<Variable> matrixItemVariables = new ArrayList<Variable>(mCucRuntime.getVariableCountOut());
		List<MatrixItemDescription> matrixItemDescriptions = new ArrayList<MatrixItemDescription>(mCucRuntime.getVariableCountOut());

		Variable matrixVariable = null, recordNumberVariable = null, matrixPropertyMaxRecordCountVariable = null, matrixPropertyRefVarIndexVariable = null, matrixPropertyRefVarLimitVariable = null, matrixPropertyItemCountVariable = null, recordCountVariable = null, availableItemsVariable = null;
		String varNameID;
		Variable outputVariable;
		// Inputs occupy indexes 0..varcountIn-1, and outputs follow up to getVariableCount()-1.
		// For example, 2 inputs and 10 variables give outputs at 2..9.
		int varcountIn = mCucRuntime.getVariableCountIn();
		int varCount;
		int index = 0;

		// get input variables
		while (index < varcountIn)
		{
			varNameID = mCucRuntime.getVarNameID(index);

			// IDs that match nothing here are ignored. If an ID occurs twice, the later index
			// wins.
			if (varNameID.equals(CUC_IN_MATRIX))
			{
				matrixVariable = Variable.getInstance(mCucRuntime, index);
			}
			else if (varNameID.equals(CUC_IN_RECORD_NUMBER))
			{
				recordNumberVariable = Variable.getInstance(mCucRuntime, index);
			}
			index++;
		}

		// get output variables
		varCount = mCucRuntime.getVariableCount();
		index = varcountIn;
		while (index < varCount)
		{
			varNameID = mCucRuntime.getVarNameID(index);

			if (varNameID.equals(CUC_OUT_MATRIXPROPERTYMAXRECORDCOUNT))
			{
				matrixPropertyMaxRecordCountVariable = Variable.getInstance(mCucRuntime, index);
			}
			else if (varNameID.equals(CUC_OUT_MATRIXPROPERTYREFVARINDEX))
			{
				matrixPropertyRefVarIndexVariable = Variable.getInstance(mCucRuntime, index);
			}
			else if (varNameID.equals(CUC_OUT_MATRIXPROPERTYREFVARLIMIT))
			{
				matrixPropertyRefVarLimitVariable = Variable.getInstance(mCucRuntime, index);
			}
			else if (varNameID.equals(CUC_OUT_MATRIXPROPERTYITEMCOUNT))
			{
				matrixPropertyItemCountVariable = Variable.getInstance(mCucRuntime, index);
			}
			else if (varNameID.equals(CUC_OUT_RECORD_COUNT))
			{
				recordCountVariable = Variable.getInstance(mCucRuntime, index);
			}
			else if (varNameID.equals(CUC_OUT_AVAILABLE_ITEMS))
			{
				availableItemsVariable = Variable.getInstance(mCucRuntime, index);
			}
			else if (varNameID.startsWith(CUC_OUT_MATRIXITEM_PREFIX))
			{
				outputVariable = Variable.getInstance(mCucRuntime, index);
				matrixItemVariables.add(outputVariable);
				matrixItemDescriptions.add(new MatrixItemDescription(outputVariable.getName(), outputVariable.getType()));
			}

			index++;
		}

		// check that I found everything
		if (matrixVariable == null || recordNumberVariable == null || matrixPropertyMaxRecordCountVariable == null || matrixPropertyRefVarIndexVariable == null || matrixPropertyRefVarLimitVariable == null || matrixPropertyItemCountVariable == null || recordCountVariable == null || availableItemsVariable == null)
		{
			// All eight fixed variables are required; a reader missing any of them is rejected
			// here.
			mCucRuntime.destroy();
			throw new InvalidMatrixPropertiesException("one of MatrixReader's fixed variables has not been found");
		}

		// final set variable references
		mMatrixVariable = (VariableMatrix) matrixVariable;
		mRecordNumberVariable = recordNumberVariable;
		mMatrixPropertyMaxRecordCountVariable = matrixPropertyMaxRecordCountVariable;
		mMatrixPropertyRefVarIndexVariable = matrixPropertyRefVarIndexVariable;
		mMatrixPropertyRefVarLimitVariable = matrixPropertyRefVarLimitVariable;
		mMatrixPropertyItemCountVariable = matrixPropertyItemCountVariable;
		mRecordCountVariable = recordCountVariable;
		mAvailableItemsVariable = availableItemsVariable;

		// The shared zero-length arrays only fix the element type; toArray allocates a new array
		// when there are items.
		mMatrixItemVariables = matrixItemVariables.toArray(NO_VARIABLE);
		mMatrixItemDescriptions = matrixItemDescriptions.toArray(NO_ITEM_DESCRIPTION);

		// read some fixed outputs
		mMatrixMaxRecordCount = ((Number) mMatrixPropertyMaxRecordCountVariable.getValue(mCucRuntime)).intValue();
		mMatrixRefVarIndex = ((Number) mMatrixPropertyRefVarIndexVariable.getValue(mCucRuntime)).intValue();
		mMatrixRefVarLimit = mMatrixPropertyRefVarLimitVariable.getValue(mCucRuntime);

	}

	/**
	 * Destroys this matrix reader.
	 */
	public void destroy()
	{
		// After destroy the runtime is null, so any further call on this reader throws
		// NullPointerException.
		mCucRuntime.destroy();
		mCucRuntime = null;
	}

	/**
	 * Sets the serialized matrix as the matrix value in the matrix reader.
	 * 
	 * @param matrix
	 *            A serialized matrix to read values from.
	 */
	public void setMatrixValue(final String matrix)
	{
		// A null or empty matrix resets every runtime variable to its default instead of setting
		// an empty value.
		if (matrix == null || matrix.length() == 0)
		{
			mCucRuntime.setDefaultValues();
		}
		else
		{
			mMatrixVariable.setValue(mCucRuntime, matrix);
		}
	}

	/**
	 * Gets the maximum record count property of the matrix.
	 * 
	 * @return The number of records that can be represented by the matrix (an integer greater than or equal to 0).
	 */
	public int getMatrixMaxRecordCount()
	{
		return mMatrixMaxRecordCount;
	}

	/**
	 * Gets the reference variable index property of the matrix.
	 * 
	 * @return An integer (greater than or equal to 0). The index value of the matrix item used as the incremental reference variable.
	 */
	public int getMatrixRefVarIndex()
	{
		return mMatrixRefVarIndex;
	}

	/**
	 * Gets the reference variable limit property of the matrix.
	 * 
	 * @return The limit value of the reference variable.
	 */
	public Object getMatrixRefVarLimit()
	{
		return mMatrixRefVarLimit;
	}

	/**
	 * Gets the description of individual matrix items.
	 * 
	 * @return An array holding the name and type of each individual matrix item.
	 */
	public MatrixItemDescription[] getMatrixItemDescriptions()
	{
		return mMatrixItemDescriptions;
	}

	/**
	 * Gets the actual record count of the matrix.
	 * 
	 * @return An integer (greater than or equal to 0). The actual number of records in the matrix.
	 */
	public int getMatrixRecordCount()
	{
		// This is re-evaluated from the current matrix value on every call, unlike the cached
		// properties.
		return ((Number) mRecordCountVariable.getValue(mCucRuntime)).intValue();
	}

	/**
	 * Gets the record specified by the given record number.
	 * 
	 * @param recordNumber
	 *            An index starting at 1 directed to the desired record in the matrix. To get the last record of a matrix, pass the value of 
	 *            property MatrixRecordCount as recordNumber.
	 * @return A list (could be empty) containing the item objects in order of definition.
	 * @throws IllegalArgumentException
	 *             if recordNumber is out of range.
	 * @throws CalcUnitOutOfRangeException
	 *             if calculation units of any item have range boundaries thus validation against them fails.
	 * @throws IncompatibleTypeException
	 *             if a cast in categorical output calculation units was not possible (this should never occur).
	 */
	public List<Object> getMatrixRecord(int recordNumber) throws IllegalArgumentException, CalcUnitOutOfRangeException, IncompatibleTypeException
	{
		int recordCount = getMatrixRecordCount();
		// Record numbers are 1-based: a matrix with 3 records accepts 1..3, and 0 or 4 is
		// rejected.
		if (recordNumber <= 0 || recordNumber > recordCount)
		{
			throw new IllegalArgumentException("invalid record index " + recordNumber + " (the matrix contains " + recordCount + " records)");
		}

		// The record number must be set before the available item count and the item outputs are
		// read, because those are evaluated for that record.
		mRecordNumberVariable.setValue(mCucRuntime, recordNumber);
		int availableItems = ((Number) mAvailableItemsVariable.getValue(mCucRuntime)).intValue();
		List<Object> record = new ArrayList<Object>(availableItems);
		Variable outputVariable;
		Object value;
		// availableItems indexes mMatrixItemVariables, so it must not exceed the number of
		// collected item variables.
		for (int i = 0; i < availableItems; i++)
		{
			outputVariable = mMatrixItemVariables[i];
			value = outputVariable.getValue(mCucRuntime);
			if (outputVariable instanceof VariableCategorical) // (!calculation results of the CUC are already treated by outputVariable.getValue)
			{
				// Categorical items are returned as names rather than ids.
				value = ((VariableCategorical) outputVariable).getNameById(value.toString());
			}
			record.add(value);
		}

		return record;
	}

	/**
	 * Gets all records of the matrix.
	 * 
	 * @return A list (could be empty) of rows. Each row contains a list (could be empty) of item objects in order of definition.
	 *
	 * @throws CalcUnitOutOfRangeException
	 *             if calculation units of any item have range boundaries thus validation against them fails.
	 * @throws IncompatibleTypeException
	 *             if a cast in categorical output calculation units was not possible (this should never occur)
	 */
	public List<List<Object>> getMatrixRecords() throws CalcUnitOutOfRangeException, IncompatibleTypeException
	{
		int recordCount = getMatrixRecordCount();

		if (recordCount == 0)
		{
			// This is a shared immutable empty list, so callers must not modify the result.
			return NO_RECORD;
		}

		List<List<Object>> records = new ArrayList<List<Object>>(recordCount);
		// Each call repositions the record number, so the runtime is left on the last record
		// afterwards.
		for (int i = 1; i <= recordCount; i++)
		{
			records.add(getMatrixRecord(i));
		}

		return records;
	}

	/**
	 * Finds the index of a matrix item by its name.
	 * 
	 * @param matrixItemName
	 *            The name of the matrix item.
	 * @return The index of the found item or -1 if there is no item with that name in the matrix.
	 */
	public int getMatrixItemIndex(String matrixItemName)
	{
		MatrixItemDescription[] itemDescriptions = getMatrixItemDescriptions();
		for (int i = 0; i < itemDescriptions.length; i++)
		{
			// The first item with an exactly equal name wins; a null name throws
			// NullPointerException.
			if (matrixItemName.equals(itemDescriptions[i].getName()))
				return i;
		}

		return -1;
	}

	/**
	 * Provides a string representation of the properties of this matrix reader.
	 * 
	 * @return A string that can be conveniently written to the logs.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("MatrixReader:\n");
		sb.append("Inputs: \n");
		// This reads the live runtime values, so it reflects the last matrix and record number
		// set, and it fails after destroy().
		sb.append(mMatrixVariable.getID()).append(" (").append(mMatrixVariable.getName()).append(") = ").append(mMatrixVariable.getValue(mCucRuntime)).append("\n");
		sb.append(mRecordNumberVariable.getID()).append(" (").append(mRecordNumberVariable.getName()).append(") = ").append(mRecordNumberVariable.getValue(mCucRuntime)).append("\n");
		sb.append("\nOutputs: \n");
		sb.append(mMatrixPropertyMaxRecordCountVariable.getID()).append(" (").append(mMatrixPropertyMaxRecordCountVariable.getName()).append(") = ").append(mMatrixPropertyMaxRecordCountVariable.getValue(mCucRuntime)).append("\n");
		sb.append(mMatrixPropertyRefVarIndexVariable.getID()).append(" (").append(mMatrixPropertyRefVarIndexVariable.getName()).append(") = ").append(mMatrixPropertyRefVarIndexVariable.getValue(mCucRuntime)).append("\n");
		sb.append(mMatrixPropertyRefVarLimitVariable.getID()).append(" (").append(mMatrixPropertyRefVarLimitVariable.getName()).append(") = ").append(mMatrixPropertyRefVarLimitVariable.getValue(mCucRuntime)).append("\n");
		sb.append(mMatrixPropertyItemCountVariable.getID()).append(" (").append(mMatrixPropertyItemCountVariable.getName()).append(") = ").append(mMatrixPropertyItemCountVariable.getValue(mCucRuntime)).append("\n");
		sb.append(mRecordCountVariable.getID()).append(" (").append(mRecordCountVariable.getName()).append(") = ").append(mRecordCountVariable.getValue(mCucRuntime)).append("\n");
		sb.append(mAvailableItemsVariable.getID()).append(" (").append(mAvailableItemsVariable.getName()).append(") = ").append(mAvailableItemsVariable.getValue(mCucRuntime)).append("\n");
		sb.append("\nItem outputs: \n");
		for (Variable var : mMatrixItemVariables)
		{
			sb.append(var.getID()).append(" (").append(var.getName()).append(") = ").append(var.getValue(mCucRuntime)).append("\n");
		}
		sb.append("\nItem descriptions: \n");
		for (MatrixItemDescription itemDescription : mMatrixItemDescriptions)
		{
			sb.append(itemDescription.getName()).append(" (").append(itemDescription.getDatatype()).append(")\n");
		}

		return sb.toString();
	}
}
