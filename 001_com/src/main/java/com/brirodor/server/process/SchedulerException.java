package com.brirodor.server.process;

/**
 * Checked exception carrying only a message.
 */
public class SchedulerException extends Exception {

    /**
     * Instantiate this exception class with message.
     * @param msg to be set
     */
    public SchedulerException(String msg) {
        super(msg);
    }
}
