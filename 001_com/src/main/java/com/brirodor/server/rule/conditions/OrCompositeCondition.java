/*
 * Matches if any child condition matches, returning true at the first child that does; an empty
 * composite returns false.
 */
package com.brirodor.server.rule.conditions;

class OrCompositeCondition<T extends Comparable<T>> extends CompositeCondition<T> {

    OrCompositeCondition(int id, boolean isPresent, String varName) {
        super(id, isPresent, varName);
    }

    @Override
    public boolean evaluate(Object value) throws ConditionException {
        for (Condition condition : mConditions) {
            if (condition.evaluate(value)) return true;
        }

        return false;
    }
}
