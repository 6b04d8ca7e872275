package com.brirodor.server.rsc.core;

/**
 * Display attribute of a matrix column or cell. DEFAULT has no wire text and so writes no
 * Attribute element.
 */
public enum Attribute {

	DEFAULT(null),
	READONLY("ReadOnly"),
	MANDATORY("Mandatory"),
	HIDDEN("Hidden");

	private final String mText;

	private Attribute(String text) {
		mText = text;
	}

	/**
	 * Returns the {@code indent<Attribute>..</Attribute>\n} element for the given attribute. With
	 * {@code forceReadOnly} an editable (default or mandatory) column is sent as read only. A
	 * null attribute counts as DEFAULT; an attribute without wire text gives an empty string.
	 */
	public static String get(Attribute attribute, boolean forceReadOnly, String indent) {
		Attribute a = (attribute == null) ? DEFAULT : attribute;
		if (forceReadOnly && (a == DEFAULT || a == MANDATORY)) {
			a = READONLY;
		}
		return (a.mText == null) ? "" : XmlGlobals.getTag("Attribute", a.mText, indent);
	}

	/**
	 * The wire text, null for DEFAULT.
	 */
	@Override
	public String toString() {
		return mText;
	}

}
