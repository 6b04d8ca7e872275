/*
 * Base of all generators: nextValue advances, getValue reads, getCopyRef names a copy source or
 * null.
 */
package com.brirodor.server.tools.testclient;

abstract class AutoDataType {

	private final String mName;

	AutoDataType(final String name)
	{
		mName = name;
	}

	public String getName()
	{
		return mName;
	}

	abstract void nextValue();
	abstract String getValue(final String ref);
	abstract String getCopyRef();
}
