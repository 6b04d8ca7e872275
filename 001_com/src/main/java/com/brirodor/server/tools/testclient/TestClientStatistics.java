/*
 * Collects latencies reported in nanoseconds into a histogram of LIMIT one-millisecond buckets
 * plus an overflow count, and keeps a running min, max, sum and count from which average and
 * throughput are derived.
 */
package com.brirodor.server.tools.testclient;

public class TestClientStatistics 
{
	public static final int LIMIT = 200;
	private static final double NANOS2MS = 1000000.0;

	private final int[] mCounters = new int[LIMIT];
	private int mGreaterLimit = 0;
	private double mMin = 0;
	private double mMax = 0;
	private double mSum = 0;
	private long mCount = 0;
	private boolean mFirst = true;

	public synchronized void setNanos(final long nanos) 
	{
		// For example, 1,500,000 ns gives 1.5 ms and increments bucket 1, while 200 ms or more
		// goes to mGreaterLimit because its index would be past the array.
		final double millis = nanos / NANOS2MS;

		mSum += millis;
		mCount++;

		if (millis < LIMIT)
			mCounters[(int)Math.floor(millis)]++;
		else
			mGreaterLimit++;

		// The first sample seeds min and max; otherwise their initial value of 0 would hold min at
		// 0.
		if (mFirst)
		{
			mMin = millis;
			mMax = millis;
			mFirst = false;
		}
		else
		{
			if (millis < mMin)
				mMin = millis;
			if (millis > mMax)
				mMax = millis;
		}
	}

	public int[] getCounters() 
	{
		return mCounters;
	}

	public int getGreaterLimit() 
	{
		return mGreaterLimit;
	}

	public double getAvg() 
	{
		return mCount == 0.0 ? 0.0 : mSum / mCount;
	}
	
	public int getTps()
	{
		// Samples per second of summed latency: 4 samples totalling 20 ms give round(4000 / 20) =
		// 200.
		return mSum == 0.0 ? 0 : (int)Math.round(1000L * mCount / mSum);
	}

	public double getMin() 
	{
		return mMin;
	}

	public double getMax() 
	{
		return mMax;
	}

	public double getSum() 
	{
		return mSum;
	}
	
	@Override
	public String toString()
	{
		return String.format("tps = %,d, avg = %,.2f ms, min = %,.2f ms, max = %,.2f ms, sum = %,.2f ms", getTps(), getAvg(), getMin(), getMax(), getSum());
	}
}
