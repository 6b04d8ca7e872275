package com.brirodor.server.rsc.command.bulksimulation.core;

/**
 * This class covers any technical errors during a bulk simulation.
 */
public class SimulationException extends Exception {

    /**
     * Exception constructor specifying an exception message.
     *
     * @param message the exception message
     */
    public SimulationException(String message) {
	super(message);
    }

    /**
     * Exception constructor specifying the exception cause.
     *
     * @param cause the exception cause.
     */
    public SimulationException(Throwable cause) {
	super(cause);
    }
}
