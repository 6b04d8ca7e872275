/*
 * Numeric leaf condition: the input is converted to BigDecimal and passed, together with the
 * stored constant, to the number operator.
 */
package com.brirodor.server.rule.conditions;

import com.brirodor.server.rule.operators.NumberOperator;

import java.math.BigDecimal;

class NumberCondition extends ExplicitCondition<BigDecimal> {

    private final BigDecimal mValue;

    NumberCondition(int id, boolean isPresent, String varName, NumberOperator operator, BigDecimal value) {
        super(id, isPresent, varName, operator);
        mValue = value;
    }

    @Override
    protected BigDecimal convertValue(Object value) throws ConditionException {
        // Holds because ExplicitCondition.evaluate returns early on null.
        assert (value != null);
        try {
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            } else if (value instanceof String) {
                // Parsing rejects text such as 'abc' with NumberFormatException, which the catch
                // turns into ConditionException.
                return new BigDecimal((String) value);
            } else if (value instanceof Long || value instanceof Integer
                    || value instanceof Short || value instanceof Byte) {
                // Integral types are converted exactly from their long value.
                return BigDecimal.valueOf(((Number) value).longValue());
            } else if (value instanceof Float) {
                // Floats use their shortest decimal form, so 0.1f becomes 0.1.
                return new BigDecimal(value.toString());
            } else if (value instanceof Number) {
                // Other Number types go through double.
                return BigDecimal.valueOf(((Number) value).doubleValue());
            }
        } catch (NumberFormatException e) {
            // Also reached for NaN or infinite Float and Double inputs, whose decimal conversion
            // throws NumberFormatException.
            throw new ConditionException("Could not convert '" + value.toString() + "' to BigDecimal");
        }
        // Reached for inputs that are neither String nor Number, such as a Boolean.
        throw new ConditionException("Could not convert '" + value.toString() + "' to BigDecimal");
    }

    @Override
    public boolean eval(BigDecimal value) {
        // The converted input is passed first and the stored constant second.
        return  mOperator.evaluate(value, mValue);
    }
}
