package com.brirodor.server.cuc.revision;

/**
 * Checked exception, created only within this package.
 */
public class CucRevisionConcurrentModificationException extends Exception {

    /**
     * Constructor for a new {@code CucRevisionConcurrentModificationException}.
     */
    CucRevisionConcurrentModificationException() {
        super();
    }
}
