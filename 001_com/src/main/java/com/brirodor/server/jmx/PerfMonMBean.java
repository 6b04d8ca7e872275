package com.brirodor.server.jmx;

/**
 * Interface for the performance monitor observer statistics monitor.
 */
public interface PerfMonMBean {
	/**
	 * Get the PerfMon name.
	 *
	 * @return The PerfMon name.
	 */
	public String getName();

	/**
	 * Set the transactions per second.
	 *
	 * @param tps
	 *            The transactions per second.
	 */
	public void setTps(final long tps);

	/**
	 * Get the transactions per second.
	 *
	 * @return The transactions per second.
	 */
	public long getTps();
}
