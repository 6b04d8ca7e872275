/*
 * Checked exception thrown when a numeric id matches no operator constant.
 */
package com.brirodor.server.rule.operators;

public class UnknownOperatorException extends Exception {

    public UnknownOperatorException(String message) {
        super(message);
    }
}
