package com.brirodor.server.rsc.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A simple XML element: a name, a text (null if none) and child elements in their order.
 */
public class CmdEntry {

	private final String mName;
	private final String mText;
	private final List<CmdEntry> mChildren = new ArrayList<CmdEntry>();

	public CmdEntry(String name) {
		this(name, null);
	}

	public CmdEntry(String name, String text) {
		mName = name;
		mText = text;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Returns the text of the first child with the given name, or null.
	 */
	public String getProperty(String childName) {
		CmdEntry child = getChild(childName);
		return child == null ? null : child.mText;
	}

	/**
	 * Returns the first child with the given name, or null.
	 */
	public CmdEntry getChild(String childName) {
		for (CmdEntry child : mChildren) {
			if (child.mName.equals(childName)) return child;
		}
		return null;
	}

	public List<CmdEntry> getChildren() {
		return mChildren;
	}

	public void addChild(CmdEntry child) {
		mChildren.add(child);
	}

	/**
	 * Returns a new Properties object which maps the name of each child to its text; children
	 * without text are left out, of children with the same name the first wins.
	 */
	public Properties getChildrenAsProperties() {
		Properties properties = new Properties();
		for (CmdEntry child : mChildren) {
			if (child.mText != null && !properties.containsKey(child.mName)) {
				properties.setProperty(child.mName, child.mText);
			}
		}
		return properties;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, "");
		return sb.toString();
	}

	void append(StringBuilder sb, String indent) {
		sb.append(indent).append('<').append(mName).append('>');
		if (mChildren.isEmpty()) {
			if (mText != null) sb.append(escape(mText));
		} else {
			sb.append('\n');
			for (CmdEntry child : mChildren) {
				child.append(sb, indent + XmlGlobals.IND1);
			}
			sb.append(indent);
		}
		sb.append("</").append(mName).append(">\n");
	}

	static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
