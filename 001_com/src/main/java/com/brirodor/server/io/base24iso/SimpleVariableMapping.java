/*
 * Maps one ISO field straight onto the transaction variable named by mName, in both directions,
 * with no conversion of the value.
 */
package com.brirodor.server.io.base24iso;

import com.brirodor.server.core.Transaction;

class SimpleVariableMapping extends VariableMapping {

	SimpleVariableMapping(String name, int isoIndex, boolean isMandatory) {
		super(name, isoIndex, isMandatory);
	}

	@Override
	protected void setFieldValue(Transaction t, Object val) {
		t.set(mName, val);
	}

	@Override
	protected Object getFieldValue(Transaction t) {
		Object val = t.getValue(mName);
		// Only a present value is marked consumed; a missing one returns null so the caller can
		// log it if mandatory.
		if (val != null) {
			t.setConsumed(mName);
		}
		return val;
	}

}
