/*
 * Stores any value's text form in the runtime and reads it back as a string.
 */
package com.brirodor.server.cuc.runtime;

public class VariableString extends Variable {
    protected VariableString(CucRuntime cuc, int index, Datatype type) {
        super(cuc, index, type);
    }

    @Override
    public void setValue(CucRuntime cuc, Object value) {
        // Unlike most variable types here, empty text is written too.
        cuc.setValueString(mIndex, value.toString());
    }

    @Override
    public String getValue(CucRuntime cuc){
        return cuc.getValueAsString(mIndex);
    }
}
