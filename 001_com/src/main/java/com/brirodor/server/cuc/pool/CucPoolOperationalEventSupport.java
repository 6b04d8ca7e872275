/*
 * Dispatcher that CucPool uses for AFTER_INIT and AFTER_REMOVE events carrying operational name
 * sets.
 */
package com.brirodor.server.cuc.pool;

import com.brirodor.shared.event.EventSupport;

import java.util.Set;

class CucPoolOperationalEventSupport extends EventSupport<CucPoolOperationalEvent, Set<String>> {
    // Convenience class Only.
}
