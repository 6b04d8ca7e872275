/*
 * Current rate for one named value of a type, with the time it was last set.
 */
package com.brirodor.server.gui.web.model;

public class PerfMonValue
{
    private final String mType;
    private final String mName;
    private long mTps;
    private long mLastUpdate;

    PerfMonValue(final String pType, final String pName)
    {
        mType = pType;
        mName = pName;
    }

    /**
     * Each call stamps the current time, which PerfMonObserver's cleanup compares against its
     * one-minute limit.
     */
    void setTps(long pNewValue)
    {
        mLastUpdate = System.currentTimeMillis();

        mTps = pNewValue;
    }

    public String getType()
    {
        return (mType);
    }

    public String getName()
    {
        return (mName);
    }

    public long getTps()
    {
        return (mTps);
    }

    public long getLastUpdate()
    {
        return (mLastUpdate);
    }
}
