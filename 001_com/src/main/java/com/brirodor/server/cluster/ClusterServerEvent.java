package com.brirodor.server.cluster;

/**
 * Event types which can be fired from the
 * {@link ClusterServer}.
 */
public enum ClusterServerEvent 
{
	/** The data should be saved */
	SAVEDATA, 
}
