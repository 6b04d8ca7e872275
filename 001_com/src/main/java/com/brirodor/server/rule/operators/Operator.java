/*
 * Contract for a comparison operator: a numeric id plus a test of a variable value against an
 * operand of the same type.
 */
package com.brirodor.server.rule.operators;

public interface Operator<T extends Comparable<T>> {
    public int getId();

    public boolean evaluate(T var, T op);
}
