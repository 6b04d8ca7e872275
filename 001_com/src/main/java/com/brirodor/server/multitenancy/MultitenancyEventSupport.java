/*
 * Binds the generic event support to multitenancy events carrying a Multitenancy.
 */
package com.brirodor.server.multitenancy;

import com.brirodor.shared.event.EventSupport;

class MultitenancyEventSupport extends EventSupport<MultitenancyEvent, Multitenancy>
{}
