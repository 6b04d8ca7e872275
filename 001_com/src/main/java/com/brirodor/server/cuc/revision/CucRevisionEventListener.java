package com.brirodor.server.cuc.revision;

import com.brirodor.shared.event.EventListener;

/**
 * Listens on events for {@link CucRevision} objects.
 */
public interface CucRevisionEventListener extends EventListener<CucRevisionEvent, CucRevision> {
}
