/*
 * Lists the pool events, from before an update to waiting for it to finish.
 */
package com.brirodor.server.project;

public enum ServerProjectPoolEvent {

    BEFORE_UPDATE,
    AFTER_UPDATE_MACROS,
    AFTER_UPDATE_SERVICES,
    WAIT_UNTIL_PREVIOUS_FINISH,
    WAIT_UNTIL_FINISH
}
