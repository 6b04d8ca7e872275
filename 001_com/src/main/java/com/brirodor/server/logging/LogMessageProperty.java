package com.brirodor.server.logging;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class implements one property of a {@link LogMessage}.
 */
public class LogMessageProperty {
	/**
	 * The property's attributes.
	 */
	private final Map<String, Object> mAttributes;

	/**
	 * The property's value.
	 */
	private final Object mValue;

	/**
	 * Constructor.
	 */
	public LogMessageProperty(final String name, final Object value) {
		// A capacity of 1 with load factor 1 fits the single "name" entry, and insertion order
		// keeps "name" first.
		mAttributes = new LinkedHashMap<String, Object>(1, 1);
		mAttributes.put("name", name);
		mValue = value;
	}

	/**
	 * Add/update one property's attribute. This is a convenience method that calls {@link Map#put(Object, Object)} internally.
	 * 
	 * @param name
	 *            The attribute's name.
	 * @param value
	 *            The attribute's value.
	 * @return The {@link LogMessageProperty} object itself.
	 */
	public LogMessageProperty put(final String name, final Object value) {
		// The key "name" is reserved for the constructor's value. A null name throws
		// NullPointerException.
		if (name.equals("name")) {
			throw new IllegalArgumentException(
					"invalid attribute name for TransactionLogger.ComplexPropertyKey: " + name);
		}
		mAttributes.put(name, value);
		return this;
	}

	/**
	 * Returns the property's attributes.
	 * 
	 * @return The property's attributes.
	 */
	public Map<String, Object> getAttributes() {
		// This is the live map, so changes made through it change this property.
		return mAttributes;
	}

	/**
	 * Returns the property's value.
	 * 
	 * @return The property's value.
	 */
	public Object getValue() {
		return mValue;
	}
}
