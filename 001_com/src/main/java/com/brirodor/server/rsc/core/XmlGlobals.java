package com.brirodor.server.rsc.core;

/**
 * Static helpers to build the XML texts exchanged with the RS-Client.
 */
public final class XmlGlobals {

	/** indent steps, one level is two blanks */
	public static final String IND1 = "  ";
	public static final String IND2 = IND1 + IND1;
	public static final String IND3 = IND2 + IND1;
	public static final String IND4 = IND3 + IND1;
	public static final String IND5 = IND4 + IND1;

	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static final String CDATA_PREFIX = "<![CDATA[";
	private static final String CDATA_POSTFIX = "]]>";

	private XmlGlobals() {
	}

	/**
	 * Returns {@code indent<tag>value</tag>\n}. A null value gives an empty element.
	 */
	public static String getTag(String tag, String value, String indent) {
		return (indent == null ? "" : indent) + "<" + tag + ">" + (value == null ? "" : value) + "</" + tag + ">\n";
	}

	public static String getTag(String tag, int value, String indent) {
		return getTag(tag, String.valueOf(value), indent);
	}

	/**
	 * Wraps a text into a CDATA section; a "]]>" inside the text is split over two sections.
	 */
	public static String wrap(String value) {
		String text = (value == null) ? "" : value.replace(CDATA_POSTFIX, "]]" + CDATA_POSTFIX + CDATA_PREFIX + ">");
		return CDATA_PREFIX + text + CDATA_POSTFIX;
	}

	/**
	 * Returns the XML declaration followed by the start tag of the root element.
	 */
	public static String getHeader(String root) {
		return XML_DECLARATION + "<" + root + ">\n";
	}

	/**
	 * Returns the end tag of the root element.
	 */
	public static String getFooter(String root) {
		return "</" + root + ">\n";
	}

}
