package com.brirodor.server.process;

import com.elsatra.FormatedTime;
import com.elsatra.common.SysTool;

import java.text.ParseException;

class TimeRange {
    private final FormatedTime mStart;
    private final FormatedTime mEnd;

    /**
     * Create a time range with inclusive start and inclusive end e.g.
     * "00:00:00-06:00:00" from 00:00:00 up to 06:00:00. Both are of
     * type <code>HH:mm:ss</code>.
     * Data are valid if start is before end.
     * @param timeRange start and end separated by a dash
     * @throws ParseException for bad data
     */
    TimeRange(String timeRange)
            throws ParseException {

        // The input is split at the first dash. A missing dash (-1) or a leading dash (0) is
        // rejected.
        int sep = timeRange.indexOf('-');
        if (sep <= 0) {
            throw new ParseException(
                "invalid range: " + timeRange, 0);
        }

        mStart = new FormatedTime(timeRange.substring(0, sep));
        // Only the end part is passed through trim2Null. The start part is used as given.
        mEnd = new FormatedTime(SysTool.trim2Null(timeRange.substring(sep + 1)));

        // Equal start and end are rejected, so a range must have a positive length.
        if (mStart.after(mEnd) || mStart.equals(mEnd)) {
            throw new ParseException(
                "invalid start '" + mStart + "' and/or end '" + mEnd + "' time", 0);
        }
    }

    /**
     * @return whether start &lt;= time &lt;= end
     * @param time to test
     */
    boolean contains(FormatedTime time) {
        // Both bounds are inclusive: a time equal to the start or the end is contained.
        return !(time.before(mStart) || time.after(mEnd));
    }

}
