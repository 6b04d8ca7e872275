/*
 * Generator joining one random UUID, fixed per instance, with a hex counter starting at 1: the
 * eleventh value ends in "-b"; getValue is empty before the first nextValue.
 */
package com.brirodor.server.tools.testclient;

import java.util.UUID;

class AutoDataTypeId extends AutoDataType {

	private final UUID mUuid;
	private final StringBuilder sb;
	private long mCounter;

	AutoDataTypeId(final String name, final String options)
	{
		super(name);
		mUuid = UUID.randomUUID();
		mCounter = 0;
		sb = new StringBuilder();
	}

	@Override
	String getCopyRef()
	{
		return null;
	}

	@Override
	String getValue(String ref)
	{
		return sb.toString();
	}

	@Override
	void nextValue()
	{
		sb.setLength(0);
		sb.append(mUuid).append("-").append(Long.toHexString(++mCounter));
	}
}
