/*
 * Checks whether a value lies in an inclusive numeric range whose bounds may be open: withinRange
 * turns the value into a double, and withinDoubleRange compares it with each bound that is set.
 */
package com.brirodor.server.plugin.statistic;

import com.brirodor.server.cuc.runtime.VariableCategorical;

class RangeDouble extends RangeStatistical<Double> {

    RangeDouble(Double min, Double max) throws IllegalArgumentException {
        super(min, max);
    }

    @Override
    boolean withinRange(Object v) {
        if (v == null) {
            return false;
        }
        // A VariableCategorical.Value is replaced by its object value, which then takes the same
        // Number or string path.
        if (v instanceof VariableCategorical.Value) {
            v = ((VariableCategorical.Value)v).getObjectValue();
        }
        double d;
        if (v instanceof Number) {
            d = ((Number) v).doubleValue();
        }
        else {
            // Other values are parsed from their string form, so "7.5" is accepted by range 5<20,
            // while "abc" returns false instead of throwing.
            try {
                d = Double.parseDouble(v.toString());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return withinDoubleRange(d);
    }

    private boolean withinDoubleRange(double d) {
        // Double.compare puts NaN above every other value, so a NaN input fails whenever a max
        // bound is set.
        if (mMin != null && Double.compare(d, mMin.doubleValue()) < 0) {
            return false;
        }
        if (mMax != null && Double.compare(d, mMax.doubleValue()) > 0) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "[" + (mMin == null ? "" : getSimplest(mMin.doubleValue()))
                   + "..."
                   + (mMax == null ? "" : getSimplest(mMax.doubleValue()))
                   + "]";
    }

    private String getSimplest(double d) {
        // Whole values print without a fraction: 5.0 gives "5", while 2.5 stays "2.5".
        return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
    }
}
