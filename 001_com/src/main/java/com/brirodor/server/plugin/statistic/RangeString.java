/*
 * Inclusive range check that compares the value's toString form lexicographically with the
 * optional bounds, so numbers compare character by character: "10" sorts below "9".
 */
package com.brirodor.server.plugin.statistic;

class RangeString extends RangeStatistical<String> {

    RangeString(String min, String max) throws IllegalArgumentException {
        super(min, max);
    }

    @Override
    boolean withinRange(Object v) {
        if (v == null) {
            return false;
        }
        String s = v.toString();
        if (mMin != null && s.compareTo(mMin) < 0) {
            return false;
        }
        if (mMax != null && s.compareTo(mMax) > 0) {
            return false;
        }
        return true;
    }
}
