/*
 * Holds one matrix column's name together with an optional datatype, which is null when no
 * datatype was configured.
 */
package com.brirodor.server.plugin.matrix;

import com.elsatra.common.SysTool;
import com.brirodor.server.cuc.runtime.Variable;

/**
 * Holds the name and optional datatype of a matrix item.
 * 
 */
public class MatrixItemDescription {
	private final String mName;
	private final String mXmlName;
	private final Variable.Datatype mDataType;
	
	public MatrixItemDescription(String name, Variable.Datatype datatype) {
		mName = name;
		// Escaped once here, so each getXmlName call returns this stored value instead of escaping
		// the name again.
		mXmlName = SysTool.escapeXmlSpecialChars(name);
		mDataType = datatype;
	}
	
	public String getName() {
		return mName;
	}

	public String getXmlName() {
		return mXmlName;
	}

	public Variable.Datatype getDatatype() {
		return mDataType;
	}
}
