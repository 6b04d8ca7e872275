package com.brirodor.server.cuc.pool;

/**
 * Fired by the cuc pool with the names of operational cucs.
 */
public enum CucPoolOperationalEvent {

    /**
     * Fired with all operational names when the listeners are notified after initialization.
     */
    AFTER_INIT,

    /**
     * Event type to indicate that the last operational revision of a cuc was removed.
     */
    AFTER_REMOVE;

}
