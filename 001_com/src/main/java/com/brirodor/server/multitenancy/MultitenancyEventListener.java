package com.brirodor.server.multitenancy;

import com.brirodor.shared.event.EventListener;

/**
 * interface for multitenancy events to be implemented by the listeners
 */

public interface MultitenancyEventListener extends EventListener<MultitenancyEvent, Multitenancy>
{}
