package com.brirodor.server.cuc.revision;

/**
 * {@code CucRevisionEvent} lists all events that can occur
 * in respect to {@link CucRevision} objects.
 */
public enum CucRevisionEvent {
    /** A {@code CucRevision} is about to be added */
    BEFORE_ADD,
    /** A {@code CucRevision} has been added */
    AFTER_ADD,
    /** A {@code CucRevision} is about to be updated */
    BEFORE_UPDATE,
    /** A {@code CucRevision} has been updated */
    AFTER_UPDATE,
    /** A {@code CucRevision} is about to be removed */
    BEFORE_REMOVE,
    /** A {@code CucRevision} has been removed */
    AFTER_REMOVE
}
