package com.brirodor.server.rsc.core;

/**
 * Type of a command as sent in its Type element. NONE has no text, so no Type element is sent.
 */
public enum CommandType {

	NONE(null),
	SEPARATOR("Separator"),
	MATRIX("Matrix"),
	SUB_MATRIX("SubMatrix"),
	PROJECT_ZIP("ProjectZip");

	private final String mText;

	private CommandType(String text) {
		mText = text;
	}

	@Override
	public String toString() {
		return mText;
	}

}
