/*
 * Generator that returns the text given in const(...); getValue ignores its argument and nextValue
 * changes nothing, so every row carries the same value.
 */
package com.brirodor.server.tools.testclient;

//--------------------------------------------------------------------
//class AutoDataTypeConst
//--------------------------------------------------------------------

class AutoDataTypeConst extends AutoDataType {

    private String	mValue	= null;

	AutoDataTypeConst(final String name, final String value)
	{
		super(name);
		mValue = value;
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
		// nothing to do here
	}
}
