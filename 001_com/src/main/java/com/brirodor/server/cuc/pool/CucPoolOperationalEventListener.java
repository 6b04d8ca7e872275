/*
 * Listener for operational events, whose payload is a set of operational cuc names.
 */
package com.brirodor.server.cuc.pool;

import com.brirodor.shared.event.EventListener;

import java.util.Set;

public interface CucPoolOperationalEventListener extends EventListener<CucPoolOperationalEvent, Set<String>> {
    // Marker interface Only.
}
