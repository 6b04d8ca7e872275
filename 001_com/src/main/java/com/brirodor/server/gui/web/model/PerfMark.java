/*
 * One timestamped snapshot of a type's values, taken by the periodic mark task in PerfMonObserver.
 */
package com.brirodor.server.gui.web.model;

import java.util.ArrayList;
import java.util.List;

public class PerfMark
{
    private final String mTime;
    private final List<PerfMonValue> mValues = new ArrayList<>();

    PerfMark(String pTime)
    {
        mTime = pTime;
    }

    void add(PerfMonValue pValue)
    {
        // Copies type, name and rate so that later setTps calls on the live value leave this
        // snapshot unchanged.
        PerfMonValue value = new PerfMonValue(pValue.getType(), pValue.getName());

        value.setTps(pValue.getTps());

        mValues.add(value);
    }

    public String getTime()
    {
        return (mTime);
    }

    public List<PerfMonValue> getValues()
    {
        return (mValues);
    }
}
