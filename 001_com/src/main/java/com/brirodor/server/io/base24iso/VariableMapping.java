package com.brirodor.server.io.base24iso;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;

/**
 * Maps one ISO field onto transaction variables. copy() is a shallow clone, so subclasses with
 * mutable state must override it.
 */
abstract class VariableMapping implements Cloneable {

	// the name of the variable this mapping refers to (either an input or an output)
	protected final String mName;
	// the index of the ISO field, from 1 to the field count of the field factory
	protected final int mIsoIndex;
	// true if the field is mandatory, false if the field is OK absent
	protected final boolean mIsMandatory;
	// the prefix to be used for logging. Not thread-safe, must be set again for every new message
	protected String mLogPrefix;

	// maps the ISO field at the given index onto the named transaction variable
	protected VariableMapping(String name, int isoIndex, boolean isMandatory) {
		mName = name;
		mIsoIndex = isoIndex;
		mIsMandatory = isMandatory;
	}

	/**
	 * Cloneable is implemented, so the checked exception cannot arise. It is wrapped to keep
	 * copy() free of checked exceptions.
	 */
	protected VariableMapping copy() {
		try {
			return (VariableMapping) this.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * MessageType calls this only with non-null values.
	 */
	protected abstract void setFieldValue(Transaction t, Object val) throws DataFormatException;
	
	/**
	 * Returning null means no field is added to the message.
	 */
	protected abstract Object getFieldValue(Transaction t) throws DataFormatException;
	
	void setLogPrefix(String logPrefix) {
		mLogPrefix = logPrefix;
	}
	
}
