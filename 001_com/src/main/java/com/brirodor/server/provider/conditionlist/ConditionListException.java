/*
 * Checked exception that carries only a message string.
 */
package com.brirodor.server.provider.conditionlist;

public class ConditionListException extends Exception {

    public ConditionListException(String msg) {
        super(msg);
    }
}
