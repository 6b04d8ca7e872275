/*
 * Passes a matrix through the runtime as text, written with setValueString and read with
 * getValueAsString.
 */
package com.brirodor.server.cuc.runtime;

public class VariableMatrix extends Variable {
    protected VariableMatrix(CucRuntime cuc, int index, Datatype type) {
        super(cuc, index, type);
    }

    @Override
    public void setValue(CucRuntime cuc, Object value) {
        final String asString = value.toString();
        // Empty text is skipped, keeping the stored matrix.
        if(!asString.isEmpty()) {
            cuc.setValueString(mIndex, asString);
        }
    }

    @Override
    public String getValue(CucRuntime cuc){
        return cuc.getValueAsString(mIndex);
    }
}
