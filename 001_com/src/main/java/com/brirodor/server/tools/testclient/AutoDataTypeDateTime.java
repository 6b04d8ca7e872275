/*
 * Generator that formats the current time with a SimpleDateFormat pattern, falling back to
 * yyyy-MM-dd HH:mm:ss when the pattern is blank; getValue returns null until nextValue has run
 * once.
 */
package com.brirodor.server.tools.testclient;

import com.elsatra.common.SysTool;

import java.text.SimpleDateFormat;
import java.util.Date;

class AutoDataTypeDateTime extends AutoDataType {

	private final SimpleDateFormat mFormat;
	private Date 	mValue	= null;

	AutoDataTypeDateTime(final String name, final String format)
	{
		super(name);
		mFormat = (SysTool.trim2Null(format) == null)
				? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				: new SimpleDateFormat(format);
	}

	public String getCopyRef()
    {
    	return null;
    }

	public String getValue(final String ref)
	{
		if (mValue == null)
		{
			return null;
		}
		else
		{
			return mFormat.format(mValue);
		}
	}

	public void nextValue()
	{
		mValue = new Date();
	}
}
