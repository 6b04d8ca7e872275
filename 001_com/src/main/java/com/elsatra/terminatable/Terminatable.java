package com.elsatra.terminatable;

/**
 * Objects of this type can be terminated.
 */
public interface Terminatable {
    /**
     * Terminate this object.
     */
    void terminate();
}
