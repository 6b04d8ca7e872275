package com.elsatra.terminatable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class can be used to terminate running processes as required.
 *
 */
public class Terminator implements TerminatableListener {

    /**
     * List of Terminatable objects available for termination.
     */
    private final List<Terminatable> mTerminatables;

    /**
     * Constructor
     */
    public Terminator() {
        mTerminatables = new ArrayList<>();
    }

    /**
     * Terminate all terminatables.
     */
    public void terminateAll() {
        // The list is copied under the lock and terminate() runs outside it, so a terminatable may
        // call noLongerTerminatable() from terminate() without changing the list being iterated.
        // Ones added meanwhile are not terminated by this call.
        final Terminatable[] terminatables;
        synchronized (mTerminatables) {
            terminatables = mTerminatables.toArray(new Terminatable[0]);
        }
        for (final Terminatable terminatable : terminatables) {
            terminatable.terminate();
        }
    }

    /**
     * Adds a terminatable to this terminator.
     *
     * @param terminatable The terminatable to be added.
     */
    public void terminatable(final Terminatable terminatable) {
        synchronized (mTerminatables) {
            // Duplicates are detected by equals(); adding the same one twice throws.
            if (mTerminatables.contains(terminatable)) {
                throw new IllegalStateException(
                        "cannot add terminatable twice: " + terminatable.getClass());
            }
            mTerminatables.add(terminatable);
        }
    }

    @Override
    public void noLongerTerminatable(final Terminatable terminatable) {
        synchronized (mTerminatables) {
            if (mTerminatables.remove(terminatable) == false) {
                throw new IllegalStateException(
                        "could not remove terminatable: " + terminatable.getClass());
            }
        }
    }
}
