/*
 * Generator cycling through the values of list(a,b,c) as a, b, c, a and so on; getValue is null
 * before the first nextValue, and a list ParseCSV cannot read throws IllegalStateException.
 */
package com.brirodor.server.tools.testclient;

class AutoDataTypeList extends AutoDataType {

	private String[]	mValues	= null;
	private int			mNext	= 0;
	private String		mValue	= null;

	AutoDataTypeList(final String name, final String list)
	{
		super(name);
		mValues = ParseCSV.getValues(list);
		if (mValues == null)
		{
			throw new IllegalStateException();
		}
	}

	public String getCopyRef()
    {
    	return null;
    }

	public String getValue(final String ref)
	{
		return mValue;
	}

	public void nextValue()
	{
		mValue = mValues[mNext];
		mNext++;
		if (mNext >= mValues.length)
		{
			mNext = 0;
		}
	}
}
