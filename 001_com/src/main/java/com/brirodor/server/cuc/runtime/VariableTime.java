/*
 * Stores a time of day in the runtime as whole seconds shifted by the default time zone's offset,
 * and subtracts the offset on read. setValue accepts a Date or text handed to the runtime's
 * parser; empty text writes nothing.
 */
package com.brirodor.server.cuc.runtime;

import com.elsatra.FormatedTime;
import com.brirodor.cucrt.CalcUnitOutOfRangeException;

import java.util.Date;
import java.util.TimeZone;

public class VariableTime extends Variable {
    protected VariableTime(CucRuntime cuc, int index, Datatype type) {
        super(cuc, index, type);
    }

    @Override
    public FormatedTime getValue(CucRuntime cuc){
        final long value = cuc.getValueTime(mIndex) * 1000L; //convert from sec to msec
        final int tzOffset = TimeZone.getDefault().getOffset(value);
        return new FormatedTime(value - tzOffset);
    }

    @Override
    public void setValue(CucRuntime cuc, Object value) throws CalcUnitOutOfRangeException, IncompatibleTypeException {
        if (value instanceof Date) {
            final long timeValue = ((Date) value).getTime();
            // For example, 0 ms in a UTC-2 zone stores (0 - 7200000) / 1000 = -7200 seconds.
            final int tzOffset = TimeZone.getDefault().getOffset(timeValue);
            cuc.setValueTime(mIndex, (timeValue+tzOffset) / 1000L); //convert msec to sec
        } else {
            final String asString = value.toString();
            if(!asString.isEmpty()){
                // A false result from the runtime's string parse becomes an
                // IncompatibleTypeException.
                if(!cuc.setValueByString(mIndex, asString)){
                    throw new IncompatibleTypeException("value "+value+" could not be converted to Time");
                }
            }
        }
    }
}
