/*
 * Keeps a running total and sample count for one statistic and derives their average. Every method
 * is synchronized on the instance, so adds, reads and resets from several threads do not
 * interleave.
 */
package com.brirodor.server.service.component.kafka;

import com.brirodor.server.statistic.StatisticData;

//-----------------------------------------------------------------------------------------------
public class KafkaStatisticData
    implements StatisticData
//-----------------------------------------------------------------------------------------------
{
    //--- Data members
    //--------------------------------------------------------------
    private long  mSum;
    /**
     * Number of samples behind mSum; the average divides by it only when it is positive.
     */
    private long  mFrequency;

    //--- Constructor
    //--------------------------------------------------------------
    public KafkaStatisticData()
    {
    }

    //--- Constructor
    //--------------------------------------------------------------
    public KafkaStatisticData(StatisticData pOther)
    {
        // Starts from the other statistic's current total and count.
        mSum       = pOther.getSum();
        mFrequency = pOther.getFrequency();
    }

    //---
    //--------------------------------------------------------------
    @Override
    public synchronized void add(long pValue)
    //--------------------------------------------------------------
    {
        // Adds one sample: e.g. add(20) on an empty instance gives sum 20 and frequency 1.
        mSum       += pValue;
        mFrequency += 1;
    }

    //---
    //--------------------------------------------------------------
    @Override
    public synchronized void add(long pFrequency, long pSum)
    //--------------------------------------------------------------
    {
        // Adds a batch of pFrequency samples whose values total pSum; e.g. add(4, 100) after
        // add(20) gives sum 120 and frequency 5.
        mSum       += pSum;
        mFrequency += pFrequency;
    }

    //---
    //--------------------------------------------------------------
    @Override
    public synchronized long getSum()
    //--------------------------------------------------------------
    {
        return mSum;
    }

    //---
    //--------------------------------------------------------------
    @Override
    public synchronized double getAverage()
    //--------------------------------------------------------------
    {
        // Zero samples give 0 instead of NaN. Multiplying by 1.0 forces floating-point division,
        // so sum 7 over 2 samples gives 3.5, and 120 over 5 gives 24.0.
        return (mFrequency > 0) ? (1.0 * mSum / mFrequency) : 0;
    }

    //---
    //--------------------------------------------------------------
    @Override
    public synchronized long getFrequency()
    //--------------------------------------------------------------
    {
        return mFrequency;
    }

    //---
    //--------------------------------------------------------------
    @Override
    public synchronized void reset()
    //--------------------------------------------------------------
    {
        // Clears both values together under the lock, so no reader sees a zero sum with a stale
        // count.
        mSum       = 0;
        mFrequency = 0;
    }

}
