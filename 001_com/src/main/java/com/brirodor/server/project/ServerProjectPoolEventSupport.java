/*
 * Package-private binding of the generic event support to pool events and project maps.
 */
package com.brirodor.server.project;

import com.brirodor.shared.event.EventSupport;

import java.util.Map;

class ServerProjectPoolEventSupport extends EventSupport<ServerProjectPoolEvent, Map<String, ServerProject>> {
}
