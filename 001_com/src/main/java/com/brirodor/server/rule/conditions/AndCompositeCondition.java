/*
 * Matches only if every child condition matches, returning false at the first child that fails; an
 * empty composite returns true.
 */
package com.brirodor.server.rule.conditions;

class AndCompositeCondition<T extends Comparable<T>> extends CompositeCondition<T> {

    AndCompositeCondition(int id, boolean isPresent, String varName) {
        super(id, isPresent, varName);
    }

    @Override
    public boolean evaluate(Object value) throws ConditionException {
        for (Condition condition : mConditions) {
            if (!condition.evaluate(value)) return false;
        }
        return true;
    }
}
