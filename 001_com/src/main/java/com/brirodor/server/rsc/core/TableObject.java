package com.brirodor.server.rsc.core;

import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.language.Warning;

import java.util.List;
import java.util.Properties;

/**
 * Base class of the entries of an {@link XmlTable}: a unique id and name, the properties which are
 * persisted, and a counter of the entries which refer to this one.
 */
public abstract class TableObject {

	/** prefix of internal names, which are never entered by users */
	private static final String INTERNAL_PREFIX = "$";

	protected long mId;
	protected String mName;

	/** number of objects which are connected to this object */
	private int mConnections = 0;

	/**
	 * Creates a table entry; the name may consist of letters, digits and '_' only.
	 */
	protected TableObject(long id, String name) throws MessageException {
		if (!isValidName(name)) {
			throw new MessageException("invalid name '" + name + "'");
		}
		mId = id;
		mName = name;
	}

	/**
	 * Creates an entry without id, which is not held in a table (e.g. an internal entry).
	 */
	protected TableObject(String name) throws MessageException {
		if (name == null || name.isEmpty()) {
			throw new MessageException("missing name");
		}
		mId = 0;
		mName = name;
	}

	public static boolean isInternalName(String name) {
		return name != null && name.startsWith(INTERNAL_PREFIX);
	}

	private static boolean isValidName(String name) {
		if (name == null || name.isEmpty()) return false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') return false;
		}
		return true;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public abstract void setProperties(Properties properties, Language language, boolean update) throws ComplexMessageException;

	public abstract Properties getProperties(Language language, boolean withPassword);

	/**
	 * Sets the given properties and returns those which have changed by it (with their new values).
	 */
	public Properties updateProperties(Properties properties, Language language, boolean withPassword, List<Warning> warnings) throws ComplexMessageException {
		Properties before = getProperties(language, withPassword);
		setProperties(properties, language, true);
		Properties after = getProperties(language, withPassword);
		Properties changes = new Properties();
		for (String name : after.stringPropertyNames()) {
			String value = after.getProperty(name);
			if (!value.equals(before.getProperty(name))) {
				changes.setProperty(name, value);
			}
		}
		return changes;
	}

	public synchronized void connect() {
		mConnections++;
	}

	public synchronized void disconnect() {
		if (mConnections > 0) mConnections--;
	}

	public synchronized boolean isConnected() {
		return mConnections > 0;
	}

	public abstract void disconnectFromParents();

	public abstract boolean isVisible(long tenantId);

	@Override
	public String toString() {
		return "Id=" + mId + ", Name=" + mName;
	}

}
