package com.brirodor.server.cuc.revision;

import com.brirodor.shared.event.EventSupport;

/**
 * Supports an event notification mechanism for {@link CucRevision} objects.
 */
class CucRevisionEventSupport extends EventSupport<CucRevisionEvent, CucRevision> {
}
