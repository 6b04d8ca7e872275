/*
 * Generator that copies a substring of another variable's current value; the arguments are source
 * name, optional start and optional length, split by ParseCSV.
 */
package com.brirodor.server.tools.testclient;

//--------------------------------------------------------------------
//class AutoDataTypeCopy
//--------------------------------------------------------------------

class AutoDataTypeCopy extends AutoDataType {

	private String	mCopyRef	= null;
	private int		mFrom		= 0;
	private int 	mLength		= -1;

	AutoDataTypeCopy(final String name, final String srcfields)
	{
		super(name);
		if (srcfields != null)
		{
			final String[] src = ParseCSV.getValues(srcfields);
			if (src != null && src.length > 0)
			{
				mCopyRef = src[0];
				if (src.length > 1)
				{
					mFrom = Integer.parseInt(src[1]);
					if (src.length > 2)
					{
						mLength = Integer.parseInt(src[2]);
					}
				}
			}
		}
		// A missing name or a negative start throws IllegalStateException, which the factory
		// reports as an invalid configuration.
		if (mCopyRef == null || mFrom < 0)
		{
			throw new IllegalStateException();
		}
	}

	public String getCopyRef()
    {
    	return mCopyRef;
    }

	/**
	 * With copy(a,2,3) and "abcdefgh" the result is "cde"; a length past the end, as in
	 * copy(a,2,9), gives "cdefgh"; a start at or beyond the length gives null.
	 */
	public String getValue(final String ref)
	{
		String	val = null;
		if (mFrom == 0 && mLength < 0)
		{
			val = ref;
		}
		else if (ref != null)
		{
			int len = ref.length();
			if (mFrom < len)
			{
				if (mLength < 0 || mFrom + mLength >= len)
				{
					val = ref.substring(mFrom);
				}
				else
				{
					val = ref.substring(mFrom, mFrom + mLength);
				}
			}
		}
		return val;
	}

	public void nextValue()
	{
		// nothing to do here
	}
}
