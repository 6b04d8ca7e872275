/*
 * Generator giving the time since an epoch in a chosen unit: time(unit[, epoch]) with unit x, s,
 * m, h or d for milliseconds, seconds, minutes, hours or days, and the epoch as milliseconds or as
 * date-time text. With no arguments it counts milliseconds since the Unix epoch.
 */
package com.brirodor.server.tools.testclient;

import com.elsatra.FormatedDateTime;

import java.text.ParseException;

//--------------------------------------------------------------------
//class AutoDataTypeTime
//--------------------------------------------------------------------

class AutoDataTypeTime extends AutoDataType {

	/**
	 * Positions must match the TYPE_ constants, because the constructor stores the index of the
	 * matching entry as mType.
	 */
	protected final static String[]	TYPES = new String[] {
		"x", "s", "m", "h", "d"
	};

	protected final static int		TYPE_MSEC = 0;
	protected final static int		TYPE_SEC = 1;
	protected final static int		TYPE_MIN = 2;
	protected final static int		TYPE_HOUR = 3;
	protected final static int		TYPE_DAY = 4;

	/**
	 * A plain number is taken as milliseconds; other text goes to FormatedDateTime and its
	 * getTime. Unreadable text returns -1, which the constructor rejects like any negative offset.
	 */
	static private long getOffsetFromDateTime(final String val)
	{
		long offset;
		try
		{
			offset = Long.parseLong(val);
		}
		catch (NumberFormatException ex)
		{
			// number format failed, so try to parse it as a formated date time
			try
			{
				offset = new FormatedDateTime(val).getTime();
			}
			catch (ParseException e)
			{
				offset = -1;
			}
		}
		return offset;
	}

	private int		mType = TYPE_MSEC;
	private long	mOffset = 0;

	private String mValue = null;

	AutoDataTypeTime(final String name, final String type)
	{
		super(name);
		if (type != null)
		{
			final String[] param = ParseCSV.getValues(type);
			if (param != null)
			{
				int		_type = -1;
				long	_epoch = 0;
				for (int n = 0; n < TYPES.length && _type < 0; n++)
				{
					if (param[0].equals(TYPES[n]))
					{
						_type = n;
					}
				}
				if (_type < 0)
				{
					throw new IllegalStateException();
				}
				if (param.length > 1)
				{
					_epoch = getOffsetFromDateTime(param[1]);
					if (_epoch < 0)
					{
						throw new IllegalStateException();
					}
				}
				mType = _type;
				mOffset = _epoch;
			}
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

	/**
	 * Each larger unit divides further with integer division: with unit h and 7,200,000 ms
	 * elapsed, the value is 7200000/1000/60/60 = 2.
	 */
	public void nextValue()
	{
		long time = System.currentTimeMillis() - mOffset;
		if (mType > TYPE_MSEC)
		{
			time /= 1000;
			if (mType > TYPE_SEC)
			{
				time /= 60;
				if (mType > TYPE_MIN)
				{
					time /= 60;
					if (mType > TYPE_HOUR)
					{
						time /= 24;
					}
				}
			}
		}
		mValue = time+"";
	}
}
