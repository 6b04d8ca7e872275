/*
 * Text leaf condition: the input's toString form and the stored lowercased constant are passed, in
 * that order, to the text operator.
 */
package com.brirodor.server.rule.conditions;

import com.brirodor.server.rule.operators.TextOperator;

import java.util.Locale;

class TextCondition extends ExplicitCondition<String> {
    private final String mValue;

    TextCondition(int id, boolean isPresent, String varName, TextOperator operator, String value) {
        super(id, isPresent, varName, operator);
        // Lowercasing uses the English locale so that the stored constant does not depend on the
        // server's default locale.
        mValue = value.toLowerCase(Locale.ENGLISH);
    }

    @Override
    protected String convertValue(Object value) throws ConditionException {
        assert (value != null);
        return value.toString();
    }

    @Override
    public boolean eval(String value) {
        return mOperator.evaluate(value, mValue);
    }
}
