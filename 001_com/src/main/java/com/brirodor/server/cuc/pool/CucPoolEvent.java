package com.brirodor.server.cuc.pool;

/**
 * Fired by the cuc pool when calc units are added or removed from it.
 */
public enum CucPoolEvent {

    /**
     * Event type to indicate that a cuc will be added (and is still loaded).
     */
    BEFORE_ADD,

    /**
     * Event type to indicate that a cuc was added (and is still loaded).
     */
    AFTER_ADD,

    /**
     * Event type to indicate that a cuc will be removed.
     */
    BEFORE_REMOVE,

    /**
     * Event type to indicate that a cuc was removed (but isn't unloaded yet).
     */
    AFTER_REMOVE

}
