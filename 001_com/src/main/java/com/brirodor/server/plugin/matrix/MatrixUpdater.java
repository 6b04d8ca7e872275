/*
 * Wraps a calculation runtime loaded from a matrix properties string and uses its named variables
 * to append one record to a matrix. The constructor scans the input variables (indexes below
 * getVariableCountIn) for fixed IDs and for item variables by prefix, then the output variables
 * after them, and destroys the runtime and throws if a required variable is missing. Callers load
 * the matrix with setMatrixValue, which first resets every variable to its default, then call
 * addEmptyRecord and setRecordItem, and finally read getNewMatrixValue. The instance owns the
 * runtime until destroy releases it and nulls the field.
 */
package com.brirodor.server.plugin.matrix;

import com.brirodor.cucrt.CalcUnitOutOfRangeException;
import com.brirodor.server.cuc.runtime.CucRuntime;
import com.brirodor.server.cuc.runtime.IncompatibleTypeException;
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.server.cuc.runtime.VariableBool;
import com.brirodor.server.cuc.runtime.VariableCategorical;
import com.brirodor.server.cuc.runtime.VariableMatrix;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MatrixUpdater {
	/**
	 * the CUC variable IDs used by the MatrixUpdater
	 */
	private static final String CUC_IN_MATRIX = "IDVAR_MATRIX";
	private static final String CUC_IN_PARAMADDRECORD = "IDVAR_PARAMADDRECORD";
	private static final String CUC_IN_PARAMMATRIXBYTELIMIT = "IDVAR_PARAMMATRIXBYTELIMIT";
	private static final String CUC_IN_PARAMREFVARLIMIT = "IDVAR_PARAMREFVARLIMIT";
	private static final String CUC_OUT_NEW_MATRIX = "IDVAR_NEW_MATRIX";
	private static final String CUC_OUT_NEW_RECORD_COUNT = "IDVAR_NEW_RECORD_COUNT";
	private static final String CUC_OUT_INSERT_POSITION = "IDVAR_INSERT_POSITION";
	/* matrix item variable IDs must start with this prefix */
	private static final String CUC_IN_MATRIXITEM_PREFIX = "IDVAR_MATRIXITEM";
	/* this variable is set to true to make the cuc add a new record
	 * at calculation time
	 */
	private static final Boolean PARAMADDRECORD = Boolean.TRUE;
	/* the data limit passed to the cuc when adding a record */
	private static final Integer PARAMMATRIXBYTELIMIT = Integer.valueOf(0xFFFF);
	
	/**
	 * Owned by this instance; destroy releases it and sets it to null.
	 */
	private CucRuntime mCucRuntime = null;
	/**
	 * Item input variables keyed by Variable.getName(), not by ID; isMatrixItem and setRecordItem
	 * look items up by this name.
	 */
	private final Map<String, Variable> mItemVariableMap;
	/**
	 * Default value of each item as read at construction; for categorical items it is stored as an
	 * index so that setRecordItem can pass it to setValue in the same form as converted caller
	 * values.
	 */
	private final Map<String, Object> mDefaultItemValues;
	
	private final VariableMatrix mMatrixVariable;
	private final VariableBool mParamAddRecordVariable;
	/**
	 * Null when the library version is 52 or higher and the properties define no such variable;
	 * addEmptyRecord and toString check for null.
	 */
	private final Variable mParamMatrixByteLimitVariable;
	/**
	 * Optional and never set here; only toString reads it.
	 */
	private final Variable mParamRefVarLimitVariable;
	private final VariableMatrix mNewMatrixVariable;
	private final Variable mNewRecordCountVariable;
	private final Variable mInsertPositionVariable;

	public MatrixUpdater(String properties) throws InvalidMatrixPropertiesException {
		try {
			// Any failure creating the runtime is rethrown with only its message, so the original
			// exception type is lost.
			mCucRuntime = new CucRuntime();
		} catch (Exception e) {
			throw new InvalidMatrixPropertiesException(e.getMessage());
		}
		
		// The runtime is destroyed before throwing because a failed constructor returns no object
		// on which a caller could call destroy.
		if (!mCucRuntime.deserializeMatrixUpdater(properties)) {
			mCucRuntime.destroy();
			throw new InvalidMatrixPropertiesException("could not deserialize matrix updater from properties: " + properties);
		}
		
		// Capacity equals the input count with load factor 1.0, and items are a subset of the
		// inputs, so the map never rehashes.
		mItemVariableMap = new HashMap<String, Variable>(mCucRuntime.getVariableCountIn(), 1.0f);
		mDefaultItemValues = new HashMap<String, Object>(mCucRuntime.getVariableCountIn(), 1.0f);
		
		Variable matrix = null;
		Variable paramAddRecord = null;
		Variable paramMatrixByteLimit = null;
		Variable paramRefVarLimit = null;
		Variable newMatrix = null;
		Variable newRecordCount = null;
		Variable insertPosition = null;
		
		final int varCntIn = mCucRuntime.getVariableCountIn();
		// Exact fixed IDs are tested before the item prefix, so a fixed variable is never taken as
		// an item; if an ID occurs twice, the later index wins.
		for (int varIndex = 0; varIndex < varCntIn; varIndex++) {
			final String idvar = mCucRuntime.getVarNameID(varIndex);
			if (idvar.equals(CUC_IN_MATRIX)) {
				matrix = Variable.getInstance(mCucRuntime, varIndex);
			} else if (idvar.equals(CUC_IN_PARAMADDRECORD)) {
				paramAddRecord = Variable.getInstance(mCucRuntime, varIndex);
			} else if (idvar.equals(CUC_IN_PARAMMATRIXBYTELIMIT)) {
				paramMatrixByteLimit = Variable.getInstance(mCucRuntime, varIndex);
			} else if (idvar.equals(CUC_IN_PARAMREFVARLIMIT)) {
				paramRefVarLimit = Variable.getInstance(mCucRuntime, varIndex);
			} else if (idvar.startsWith(CUC_IN_MATRIXITEM_PREFIX)) {
				final Variable item = Variable.getInstance(mCucRuntime, varIndex);
				mItemVariableMap.put(item.getName(), item);
				Object defaultValue = item.getValue(mCucRuntime);
				if (item instanceof VariableCategorical) {
					// A categorical default is read as an ID string and turned into its index with
					// getIndexById.
					defaultValue = ((VariableCategorical) item).getIndexById(defaultValue.toString());
				}
				mDefaultItemValues.put(item.getName(), defaultValue);
			}
		}
		
		final int varCntOut = mCucRuntime.getVariableCount();
		// Output variables follow the inputs, so this loop starts at the input count.
		for (int varIndex = varCntIn; varIndex < varCntOut; varIndex++) {
			final String idvar = mCucRuntime.getVarNameID(varIndex);
			if (idvar.equals(CUC_OUT_NEW_MATRIX)) {
				newMatrix = Variable.getInstance(mCucRuntime, varIndex);
			} else if (idvar.equals(CUC_OUT_NEW_RECORD_COUNT)) {
				newRecordCount = Variable.getInstance(mCucRuntime, varIndex);
			} else if (idvar.equals(CUC_OUT_INSERT_POSITION)) {
				insertPosition = Variable.getInstance(mCucRuntime, varIndex);
			}
		}
		
		// The byte-limit parameter is required only for library versions below 52.
		if (CucRuntime.getLibraryVersion() < 52 && paramMatrixByteLimit == null) {
			mCucRuntime.destroy();
			throw new InvalidMatrixPropertiesException("one of MatrixUpdater's fixed variables has not been found");
		}
		if (matrix == null || paramAddRecord == null || newMatrix == null
				|| newRecordCount == null || insertPosition == null) {
			mCucRuntime.destroy();
			throw new InvalidMatrixPropertiesException("one of MatrixUpdater's fixed variables has not been found");
		}

		// Assumes the variables found under these IDs have the matrix and boolean runtime types
		// the casts name.
		mMatrixVariable = (VariableMatrix) matrix;
		mParamAddRecordVariable = (VariableBool) paramAddRecord;
		mParamMatrixByteLimitVariable = paramMatrixByteLimit;
		mParamRefVarLimitVariable = paramRefVarLimit;
		mNewMatrixVariable = (VariableMatrix) newMatrix;
		mNewRecordCountVariable = newRecordCount;
		mInsertPositionVariable = insertPosition;
	}
	
	public void destroy() {
		mCucRuntime.destroy();
		mCucRuntime = null;
	}
	
	/**
	 * 
	 * @return the new matrix data string
	 */
	public String getNewMatrixValue() {
		// Reads the output matrix variable from the runtime, so the result reflects the inputs set
		// since the last setMatrixValue.
		return mNewMatrixVariable.getValue(mCucRuntime);
	}

	public void setMatrixValue(String s) {
		// Resetting first keeps values from the previous record, such as the add-record flag and
		// item values, out of a reused instance; a null or empty string leaves the matrix input at
		// its default.
		mCucRuntime.setDefaultValues();
		if (s != null && s.length() > 0) {
			mMatrixVariable.setValue(mCucRuntime, s);
		}
	}
	
	public void addEmptyRecord() throws CalcUnitOutOfRangeException, IncompatibleTypeException {
		// Setting the flag to true tells the runtime to add a record during calculation.
		mParamAddRecordVariable.setValue(mCucRuntime, PARAMADDRECORD);
		if (mParamMatrixByteLimitVariable != null) {
			// Limit passed is 0xFFFF, that is 65535.
			mParamMatrixByteLimitVariable.setValue(mCucRuntime, PARAMMATRIXBYTELIMIT);
		}
	}
	
	/**
	 * A null value restores the stored default; a non-null value for a categorical item is
	 * converted by name, so passing "Sand" sets the index getIndexByName("Sand") returns.
	 */
	public void setRecordItem(String name, Object value) throws IllegalArgumentException, CalcUnitOutOfRangeException, IncompatibleTypeException {
		final Variable variable = mItemVariableMap.get(name);
		if (variable == null) {
			// Names not found among the item variables are rejected before the runtime is touched.
			throw new IllegalArgumentException("invalid matrix item name: " + name);
		}
		if (value == null) {
			variable.setValue(mCucRuntime, mDefaultItemValues.get(name));
		} else {
			if (variable instanceof VariableCategorical) {
				value = ((VariableCategorical) variable).getIndexByName(value.toString());
			}
			variable.setValue(mCucRuntime, value);
		}
	}
	
	public boolean isMatrixItem(String itemName) {
		final Variable variable = mItemVariableMap.get(itemName);
		return (variable != null);
	}
	
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("MatrixUpdater:\n");
		b.append("Inputs: \n");
		b.append(mMatrixVariable.getID()).append(" (").append(mMatrixVariable.getName()).append(") = ")
			.append(mMatrixVariable.getValue(mCucRuntime)).append("\n");
		b.append(mParamAddRecordVariable.getID()).append(" (").append(mParamAddRecordVariable.getName()).append(") = ")
			.append(mParamAddRecordVariable.getValue(mCucRuntime)).append("\n");
		if (mParamMatrixByteLimitVariable != null) {
			b.append(mParamMatrixByteLimitVariable.getID()).append(" (").append(mParamMatrixByteLimitVariable.getName()).append(") = ")
				.append(mParamMatrixByteLimitVariable.getValue(mCucRuntime)).append("\n");
		}
		if (mParamRefVarLimitVariable != null) {
			b.append(mParamRefVarLimitVariable.getID()).append(" (").append(mParamRefVarLimitVariable.getName()).append(") = ")
				.append(mParamRefVarLimitVariable.getValue(mCucRuntime)).append("\n");
		}
		b.append("Item inputs: \n");
		for (Variable item : mItemVariableMap.values()) {
			b.append(item.getID()).append(" (").append(item.getName()).append(") = ")
				.append(item.getValue(mCucRuntime)).append("\n");
		}
		b.append("Outputs: \n");
		b.append(mNewMatrixVariable.getID()).append(" (").append(mNewMatrixVariable.getName()).append(") = ")
			.append(mNewMatrixVariable.getValue(mCucRuntime)).append("\n");
		b.append(mNewRecordCountVariable.getID()).append(" (").append(mNewRecordCountVariable.getName()).append(") = ")
			.append(mNewRecordCountVariable.getValue(mCucRuntime)).append("\n");
		b.append(mInsertPositionVariable.getID()).append(" (").append(mInsertPositionVariable.getName()).append(") = ")
			.append(mInsertPositionVariable.getValue(mCucRuntime)).append("\n");
		return b.toString();
	}

	public Set<String> getMatrixItem() {
		// Returns the map's live key view, not a copy.
		return mItemVariableMap.keySet();
	}
}
