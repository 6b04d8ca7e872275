package com.brirodor.server.cluster;

import com.brirodor.shared.event.EventSupport;

/**
 * Support class to manage event-listeners.
 * The events have no data.
 */
public class ClusterServerEventSupport extends EventSupport<ClusterServerEvent, Object> 
{}
