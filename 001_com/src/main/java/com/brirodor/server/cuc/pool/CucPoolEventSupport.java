/*
 * Dispatcher that CucPool uses to fire add and remove events carrying the Cuc.
 */
package com.brirodor.server.cuc.pool;

import com.brirodor.shared.event.EventSupport;

class CucPoolEventSupport extends EventSupport<CucPoolEvent, Cuc> {
    // Convenience class Only.
}
