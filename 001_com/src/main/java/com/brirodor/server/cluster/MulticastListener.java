package com.brirodor.server.cluster;

/**
 * This listener receives {@link PayloadData} objects
 */
public interface MulticastListener 
{
	/**
	 * Feeds the {@link PayloadData}.
	 * 
	 * @param data
	 */
	public void handleProtocolData(final PayloadData data);
}
