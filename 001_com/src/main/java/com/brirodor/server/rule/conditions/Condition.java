/*
 * Base of every rule condition: it keeps an id, a variable name and a presence flag, and leaves
 * evaluate, which tests one input value, to leaf and composite subclasses.
 */
package com.brirodor.server.rule.conditions;

public abstract class Condition<T extends Comparable<T>> {

    private final int mId;

    private final boolean mIsPresent;

    private final String mVarName;

    public Condition(int id, boolean isPresent, String varName) {
        mId = id;
        mIsPresent = isPresent;
        mVarName = varName;
    }

    public int getId() {
        return mId;
    }

    public String getVarName() {
        return mVarName;
    }

    public boolean getIsPresent() {
        return mIsPresent;
    }

    public abstract boolean evaluate(Object value) throws ConditionException;

}
