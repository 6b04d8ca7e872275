/*
 * Writes an integer for a U16 variable from a Number or its text, and reads it back as an Integer.
 */
package com.brirodor.server.cuc.runtime;

import com.brirodor.cucrt.CalcUnitOutOfRangeException;

public class VariableU16 extends Variable {
    protected VariableU16(CucRuntime cuc, int index, Datatype type) {
        super(cuc, index, type);
    }

    @Override
    public void setValue(CucRuntime cuc, Object value) throws CalcUnitOutOfRangeException, IncompatibleTypeException {
        final int asInt;
        if(value instanceof Number){
            // Number.intValue truncates fractions and narrows wider types; for example, 3.9 gives
            // 3.
            asInt = ((Number) value).intValue();
        } else {
            final String asString = value.toString();
            // Integer.parseInt takes only plain decimal integers such as "42" or "-5". "4.0" or "
            // 4" raise IncompatibleTypeException, and empty text returns without writing.
            if(!asString.isEmpty()){
                try{
                    asInt = Integer.parseInt(asString);
                } catch (NumberFormatException e) {
                    throw new IncompatibleTypeException("value "+value+" could not be converted to U16");
                }
            } else {
                return;
            }
        }
        cuc.setValueU16(mIndex, asInt);
    }

    @Override
    public Integer getValue(CucRuntime cuc){
        return cuc.getValueU16(mIndex);
    }
}
