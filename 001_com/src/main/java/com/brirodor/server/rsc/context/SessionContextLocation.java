package com.brirodor.server.rsc.context;

/**
 * Marks an object which can be the current location (the opened menu entry) of a session, see
 * {@link SessionContext#setLocation(SessionContextLocation)}.
 */
public interface SessionContextLocation {
}
