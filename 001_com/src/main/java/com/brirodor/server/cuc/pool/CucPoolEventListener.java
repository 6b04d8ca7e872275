/*
 * Listener type for CucPoolEvent notifications whose payload is the affected Cuc.
 */
package com.brirodor.server.cuc.pool;

import com.brirodor.shared.event.EventListener;

public interface CucPoolEventListener extends EventListener<CucPoolEvent, Cuc> {
    // Marker interface Only.
}
