/*
 * Pairs a variable's technical name with the value an action assigns, fixed at construction.
 */
package com.brirodor.server.rule.actions;

public class Action {

	private final String mVarName;
	private final Object mValue;

	public Action(String varName, Object value) {
		mVarName = varName;
		mValue = value;
	}

	public String getVarName() {
		return mVarName;
	}

	public Object getValue() {
		return mValue;
	}

}
