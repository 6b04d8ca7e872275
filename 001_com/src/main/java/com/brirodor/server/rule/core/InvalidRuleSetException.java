/*
 * Checked exception signalling that a rule set or one of its tags failed validation.
 */
package com.brirodor.server.rule.core;

public class InvalidRuleSetException extends Exception {

    public InvalidRuleSetException(String message) {
        super(message);
    }
}
