/*
 * Checked error thrown when a condition cannot evaluate its input value.
 */
package com.brirodor.server.rule.conditions;

public class ConditionException extends Exception {

    public ConditionException(String message) {
        super(message);
    }
}
