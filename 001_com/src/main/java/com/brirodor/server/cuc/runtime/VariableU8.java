/*
 * Writes an integer for a U8 variable from a Number or its text, carried as a short, and reads it
 * back as a Short.
 */
package com.brirodor.server.cuc.runtime;

import com.brirodor.cucrt.CalcUnitOutOfRangeException;

public class VariableU8 extends Variable {
    protected VariableU8(CucRuntime cuc, int index, Datatype type) {
        super(cuc, index, type);
    }

    @Override
    public void setValue(CucRuntime cuc, Object value) throws CalcUnitOutOfRangeException, IncompatibleTypeException {
        final short asShort;
        if(value instanceof Number){
            // Number.shortValue keeps only the low 16 bits; for example, 70000 becomes 4464.
            asShort = ((Number) value).shortValue();
        } else {
            final String asString = value.toString();
            // Short.parseShort rejects text outside the short range, such as "40000", so that
            // raises IncompatibleTypeException. Empty text returns without writing.
            if(!asString.isEmpty()){
                try{
                    asShort = Short.parseShort(asString);
                } catch (NumberFormatException e) {
                    throw new IncompatibleTypeException("value "+value+" could not be converted to U8");
                }
            } else {
                return;
            }
        }
        cuc.setValueU8(mIndex, asShort);
    }

    @Override
    public Short getValue(CucRuntime cuc){
        return cuc.getValueU8(mIndex);
    }
}
