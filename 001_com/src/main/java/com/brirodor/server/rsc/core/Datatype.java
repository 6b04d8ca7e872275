package com.brirodor.server.rsc.core;

/**
 * Data type of a matrix column, as sent in its DataType element (the same texts as
 * {@code Header.HeaderType}).
 */
public enum Datatype {

	STRING("String"),
	U16("unsigned 16 Bit"),
	CATEGORICAL("Categorical");

	private final String mText;

	private Datatype(String text) {
		mText = text;
	}

	@Override
	public String toString() {
		return mText;
	}

}
