/*
 * Generator giving a new random UUID string on each nextValue; options are ignored and getValue is
 * null before the first call.
 */
package com.brirodor.server.tools.testclient;

import java.util.UUID;

class AutoDataTypeGuid extends AutoDataType {

	private UUID mGuid;

	AutoDataTypeGuid(final String name, final String options)
	{
		super(name);
	}

	@Override
	String getCopyRef()
	{
		return null;
	}

	@Override
	String getValue(String ref)
	{
		return (mGuid == null) ? null : mGuid.toString();
	}

	@Override
	void nextValue()
	{
		mGuid = UUID.randomUUID();
	}
}
