/*
 * Turns one range text "min<max" into a range object, trying decimal bounds first and falling back
 * to string bounds when a bound does not parse as a double.
 */
package com.brirodor.server.plugin.statistic;

import com.elsatra.common.SysTool;

class RangeStatisticalFactory {

    private RangeStatisticalFactory() {
    }

    static RangeStatistical<?> parseRange(String s) throws IllegalArgumentException {
        if (s == null) {
            throw new IllegalArgumentException();
        }
        // Only the first '<' splits the text, so in "a<b<c" the max bound becomes "b<c".
        int i = s.indexOf('<');
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        // Blank sides become null, which means an open bound, so "<20" gives max 20 with no min.
        String sMin = SysTool.trim2Null(s.substring(0, i));
        String sMax = SysTool.trim2Null(s.substring(i+1));

        RangeStatistical<?> range = null;
        try {
            range = new RangeDouble(sMin == null ? null : Double.valueOf(sMin),
                                    sMax == null ? null : Double.valueOf(sMax));
        }
        catch (NumberFormatException ignore) {
            // not Double -> can be parsed as String
        }

        // A mixed pair such as "5<abc" fails numeric parsing and compares both bounds as strings;
        // a reversed numeric pair such as "20<5" still throws from the constructor.
        if (range == null) {
            range = new RangeString(sMin, sMax);
        }

        return range;
    }
}
