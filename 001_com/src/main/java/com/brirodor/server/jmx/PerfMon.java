package com.brirodor.server.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Implementation of the PerfMon MBean.
 */
public class PerfMon implements PerfMonMBean {
	/**
	 * The PerfMon name.
	 */
	private final String mName;

	/**
	 * The object name of the PerfMon MBean instance.
	 */
	private final ObjectName mObjectName;

	/**
	 * The transactions per second.
	 */
	private long mTps;

	/**
	 * Constructor.
	 *
	 * @param name
	 *            The PerfMon name.
	 * @throws MalformedObjectNameException
	 *             If there is a problem with the name of the PerfMon MBean.
	 * @throws NullPointerException
	 *             If <code>name</code> is <code>null</code>.
	 */
	PerfMon(final String name) throws MalformedObjectNameException, NullPointerException {
		// Only the text after the last dot is kept, e.g. "com.x.Checkout" gives "Checkout"; a name
		// without dots is used whole. A null name throws NullPointerException here.
		String[] parts = name.split("\\.");

		mName = parts[parts.length - 1];

		// Names that share their last segment produce the same object name, so only one of them
		// can be registered.
		mObjectName = new ObjectName(
				String.format("com.brirodor.server:type=%s,name=%s", this.getClass().getSimpleName(), mName));
	}

	/**
	 * Get the PerfMon name.
	 *
	 * @return The PerfMon name.
	 */
	@Override
	public String getName() {
		return mName;
	}

	/**
	 * Set the transactions per second.
	 *
	 * @param tps
	 *            The transactions per second.
	 */
	@Override
	public void setTps(final long tps) {
		mTps = tps;
	}

	/**
	 * Get the transactions per second.
	 *
	 * @return The transactions per second.
	 */
	@Override
	public long getTps() {
		return mTps;
	}

	/**
	 * Get the object name of the PerfMon MBean instance.
	 *
	 * @return The object name of the PerfMon MBean instance.
	 */
	public ObjectName getObjectName() {
		return mObjectName;
	}
}
