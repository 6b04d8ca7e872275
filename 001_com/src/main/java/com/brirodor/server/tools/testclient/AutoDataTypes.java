/*
 * Generator function names; the factory matches the uppercased constant name, and toString gives
 * the lowercase form.
 */
package com.brirodor.server.tools.testclient;

enum AutoDataTypes
{
	FOR("for"),
	RAND("rand"),
	CONST("const"),
	LIST("list"),
	COPY("copy"),
	TIME("time"),
	DATETIME("datetime"),
	GUID("guid"),
	UUID("uuid"),
	ID("id");

	private String mName = null;

	private AutoDataTypes(final String name)
	{
		mName = name;
	}

	@Override
	public String toString()
	{
		return mName;
	}
}
