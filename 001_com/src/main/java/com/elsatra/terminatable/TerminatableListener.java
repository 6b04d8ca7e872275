package com.elsatra.terminatable;

/**
 * Listener of {@link Terminatable}s.
 */
public interface TerminatableListener {
    /**
     * The given terminatble is no longer in a state to be terminated.
     */
    void noLongerTerminatable(Terminatable terminatable);
}
