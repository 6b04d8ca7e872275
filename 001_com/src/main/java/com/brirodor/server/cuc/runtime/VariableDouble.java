/*
 * Writes a double into the runtime from a Number or its decimal text, and reads it back boxed.
 */
package com.brirodor.server.cuc.runtime;

public class VariableDouble extends Variable {
    protected VariableDouble(CucRuntime cuc, int index, Datatype type) {
        super(cuc, index, type);
    }

    @Override
    public void setValue(CucRuntime cuc, Object value) throws IncompatibleTypeException {
        final double asDouble;
        if(value instanceof Number){
            asDouble = ((Number) value).doubleValue();
        } else {
            final String asString = value.toString();
            // Double.parseDouble also accepts forms such as " 1.5 ", "1e3" and "NaN"; other text
            // raises IncompatibleTypeException.
            if(!asString.isEmpty()){
                try{
                    asDouble = Double.parseDouble(asString);
                } catch (NumberFormatException e) {
                    throw new IncompatibleTypeException("value "+value+" could not be converted to Double");
                }
            } else {
                // Empty text returns before the write, keeping the stored value.
                return;
            }
        }
        cuc.setValueDouble(mIndex, asDouble);
    }

    @Override
    public Double getValue(CucRuntime cuc){
        return cuc.getValueDouble(mIndex);
    }
}
