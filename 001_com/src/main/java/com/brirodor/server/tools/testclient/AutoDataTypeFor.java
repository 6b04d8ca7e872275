/*
 * Generator counting by a step from a start to an end, written for(from, to[, step]) with a
 * default step of 1, and wrapping back to the start after the end.
 */
package com.brirodor.server.tools.testclient;

//--------------------------------------------------------------------
//class AutoDataTypeFor
//--------------------------------------------------------------------

class AutoDataTypeFor extends AutoDataType {

	private long	mFrom	= 0;
	private long	mTo		= 0;
	private long	mStep	= 0;

	private long	mNext	= 0;
	private String	mValue	= null;

	AutoDataTypeFor(final String name, final String range)
	{
		super(name);
		final String[] range_val = ParseCSV.getValues(range);
		if (range_val != null && range_val.length >= 2 && range_val.length <= 3)
		{
			long step = 1;
			mFrom = Long.parseLong(range_val[0]);
			mTo = Long.parseLong(range_val[1]);
			if (range_val.length == 3)
			{
				step = Long.parseLong(range_val[2]);
			}
			// The step must point from start toward end, otherwise mStep stays 0 and construction
			// fails: for(5,1) fails, while for(5,1,-2) counts 5, 3, 1; equal bounds also fail.
			if (step > 0)
			{
				if (mFrom < mTo)
				{
					mStep = step;
				}
			}
			else if (step < 0)
			{
				if (mFrom > mTo)
				{
					mStep = step;
				}
			}
		}
		mNext = mFrom;
		if (mStep == 0)
		{
			throw new IllegalStateException("step must not be 0");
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
	 * With for(1,5,2) the calls yield 1, 3, 5, then the next value 7 passes 5, so the count
	 * returns to 1.
	 */
	public void nextValue()
	{
		mValue = Long.toString(mNext);
		mNext += mStep;
		// restart once the range end is passed in the direction of the step
		if ((mStep > 0 && mNext > mTo) || (mStep < 0 && mNext < mTo))
		{
			mNext = mFrom;
		}
	}

}
