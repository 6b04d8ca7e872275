/*
 * Checked exception thrown when a numeric id matches no variable type.
 */
package com.brirodor.server.rule.core;

public class UnknownTypeException extends Exception {

    public UnknownTypeException(String message) {
        super(message);
    }
}
