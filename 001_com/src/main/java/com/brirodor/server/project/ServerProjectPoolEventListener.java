/*
 * Binds the generic listener to pool events carrying a map of String to ServerProject.
 */
package com.brirodor.server.project;

import com.brirodor.shared.event.EventListener;

import java.util.Map;

public interface ServerProjectPoolEventListener extends EventListener<ServerProjectPoolEvent, Map<String, ServerProject>> {
}
