/*
 * Shared base for the AND and OR composites, holding their child conditions in insertion order,
 * which is also the order in which they are evaluated.
 */
package com.brirodor.server.rule.conditions;

import com.brirodor.server.rule.core.InvalidRuleSetException;

import java.util.ArrayList;
import java.util.List;

abstract class CompositeCondition<T extends Comparable<T>> extends Condition<T> {

    protected final List<Condition<T>> mConditions = new ArrayList<>();

    CompositeCondition(int id, boolean isPresent, String varName) {
        super(id, isPresent, varName);
    }

    /**
     * A child is accepted only for the composite's own variable: a composite with a null variable
     * name, or a child with a different name, is rejected with InvalidRuleSetException.
     */
    void add(Condition<T> condition) throws InvalidRuleSetException {
        String varName = getVarName();
        if (varName == null) {
            throw new InvalidRuleSetException("cannot add condition: missing variable");
        }

        if (!condition.getVarName().equals(varName)) {
            throw new InvalidRuleSetException(
                    "cannot add condition: incompatible variable '" + condition.getVarName() + "'");
        }
        mConditions.add(condition);
    }
}
