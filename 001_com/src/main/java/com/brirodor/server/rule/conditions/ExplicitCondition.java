/*
 * Leaf condition testing one value with one operator: evaluate settles a null input itself, and
 * otherwise subclasses convert the input and apply the operator.
 */
package com.brirodor.server.rule.conditions;

import com.brirodor.server.rule.operators.Operator;

abstract class ExplicitCondition<T extends Comparable<T>> extends Condition<T> {

    protected final Operator<T> mOperator;

    protected ExplicitCondition(int id, boolean isPresent, String varName, Operator<T> operator) {
        super(id, isPresent, varName);
        mOperator = operator;
    }

    @Override
    public boolean evaluate(Object value) throws ConditionException {
        // A null input matches only when the presence flag is false, and it never reaches
        // convertValue.
        if (value == null) {
            return !getIsPresent();
        }

        T convertedValue = convertValue(value);

        return eval(convertedValue);
    }

    protected abstract boolean eval(T value);

    protected abstract T convertValue(Object value) throws ConditionException;
}
