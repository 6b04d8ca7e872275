/*
 * Writes an integer for a U32 variable from a Number or its text, and reads it back as a Long.
 */
package com.brirodor.server.cuc.runtime;

import com.brirodor.cucrt.CalcUnitOutOfRangeException;

public class VariableU32 extends Variable {
    protected VariableU32(CucRuntime cuc, int index, Datatype type) {
        super(cuc, index, type);
    }

    @Override
    public void setValue(CucRuntime cuc, Object value) throws CalcUnitOutOfRangeException, IncompatibleTypeException {
        final long asLong;
        if(value instanceof Number){
            // Number.longValue truncates fractions; for example, 7.8 gives 7, and large doubles
            // clamp to the long range.
            asLong = ((Number) value).longValue();
        } else {
            final String asString = value.toString();
            // Long.parseLong takes only plain decimal integers; text like "1e3" raises
            // IncompatibleTypeException, and empty text returns without writing.
            if(!asString.isEmpty()){
                try{
                    asLong = Long.parseLong(asString);
                } catch (NumberFormatException e) {
                    throw new IncompatibleTypeException("value "+value+" could not be converted to U32");
                }
            } else {
                return;
            }
        }
        cuc.setValueU32(mIndex, asLong);
    }

    @Override
    public Long getValue(CucRuntime cuc){
        return cuc.getValueU32(mIndex);
    }
}
