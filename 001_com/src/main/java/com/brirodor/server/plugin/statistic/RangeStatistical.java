/*
 * Base for inclusive ranges whose min and max bounds are each optional; the constructor validates
 * the bounds, and subclasses decide in withinRange how a raw value is compared.
 */
package com.brirodor.server.plugin.statistic;

abstract class RangeStatistical<T extends Comparable<T>> {
    protected T mMin;
    protected T mMax;

    RangeStatistical(T min, T max) throws IllegalArgumentException {
        // A range must have at least one bound; min equal to max is allowed and accepts a single
        // value.
        if (min == null && max == null) {
            throw new IllegalArgumentException("range must have at least one bound");
        }
        if (min != null && max != null && max.compareTo(min) < 0) {
            throw new IllegalArgumentException("max is lower than min");
        }
        mMin = min;
        mMax = max;
    }

    abstract boolean withinRange(Object value);

    @Override
    public String toString() {
        return "[" + (mMin == null ? "" : mMin)
                   + "..."
                   + (mMax == null ? "" : mMax)
                   + "]";
    }
}
