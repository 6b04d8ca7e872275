package com.brirodor.server.cluster;

import com.brirodor.shared.event.EventListener;

/**
 * Interface for Listeners which listen to
 * events fired from the {@link ClusterServer}. <br/>
 * Whenever an event is fired, then the corres-
 * ponding method is called.<br/> 
 */
public interface ClusterServerEventListener extends EventListener<ClusterServerEvent, Object> 
{}
