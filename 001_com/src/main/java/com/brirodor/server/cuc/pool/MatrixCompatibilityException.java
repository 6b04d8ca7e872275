package com.brirodor.server.cuc.pool;

/**
 * Indicates that a new calc unit is not compatible with the IO matrix of the current operational calc unit. See the
 * message for details.
 */
public class MatrixCompatibilityException extends Exception {

    /**
     * Reaches callers of add() and update() when a pool event listener fails with this exception
     * as its cause.
     */
    public MatrixCompatibilityException(String message) {
        super(message);
    }

}
