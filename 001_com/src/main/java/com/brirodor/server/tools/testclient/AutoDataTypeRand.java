/*
 * Generator drawing a new random whole number from rand(x, y) on every nextValue, with x and y
 * both reachable; x must be smaller than y.
 */
package com.brirodor.server.tools.testclient;

//--------------------------------------------------------------------
//class AutoDataTypeRand
//--------------------------------------------------------------------

class AutoDataTypeRand extends AutoDataType {

	private final long 	mFrom;
	private final long 	mTo;

	private String	mValue	= null;

	AutoDataTypeRand(final String name, final String range)
	{
		super(name);
		final String[] range_val = ParseCSV.getValues(range);
		if (range_val != null && range_val.length == 2)
		{
			mFrom = Long.parseLong(range_val[0]);
			mTo = Long.parseLong(range_val[1]);
			if (mFrom >= mTo)
			{
				throw new IllegalStateException("x must be smaller than y");
			}
		}
		else
		{
			throw new IllegalStateException("invalid parameter list");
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
		// Math.random() in [0,1) weights the two bounds; Math.floor rounds down before the cast to long.
		double factor = Math.random();
		// Interpolating toward mTo+1 makes mTo reachable: for rand(1,6), factor 0 gives 1, factor
		// 0.5 gives 1*0.5 + 7*0.5 = 4, and factors just under 1 give about 6.99, which floors to
		// 6.
		mValue = Long.toString((long)Math.floor(mFrom * (1.0 - factor) + (mTo+1) * factor));
	}
}
