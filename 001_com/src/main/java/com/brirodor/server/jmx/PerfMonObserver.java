package com.brirodor.server.jmx;

import com.brirodor.server.performance.PerformanceMonitor;
import com.brirodor.server.performance.PerformanceMonitorEventListener;
import com.brirodor.shared.event.EventException;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.TreeMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

/**
 * Observer attached to the performance monitor that publishes its values as MBeans.
 *
 */
public class PerfMonObserver implements PerformanceMonitorEventListener {
	/*=================*
	 * Class variables *
	 *=================*/
	/**
	 * Singleton instance of this class.
	 */
	private static PerfMonObserver sInstance;

	/**
	 * Start-up the performance monitor jmx notification engine.
	 */
	public static synchronized void startup() {
		// Repeated startup calls do nothing, so the observer is added as a listener only once.
		if (sInstance == null) {
			sInstance = new PerfMonObserver();
		}
	}

	/**
	 * Shutdown the performance monitor jmx notification engine.
	 */
	public static synchronized void shutdown() {
		// Calling shutdown before startup does nothing. A later startup builds a fresh instance
		// and registers new MBeans.
		if (sInstance != null) {
			sInstance.terminate();
			sInstance = null;
		}
	}

	/**
	 * Map of {@link PerfMon} objects indexed by service name.
	 */
	private static final Map<String, PerfMon> mPerfMonMap = new TreeMap<String, PerfMon>();

	/**
	 * Constructor. Note: Private because it is a singleton.
	 */
	private PerfMonObserver() {
		// Obtain the mbean server
		ManagementFactory.getPlatformMBeanServer();

		// Register this class as an observer to the performance monitor
		PerformanceMonitor.addEventListener(this);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws EventException
	 *             If an MBean could not be created or registered.
	 */
	@Override
	public void onEvent(PerformanceMonitor.Event event, PerformanceMonitor.Value[] values) throws EventException {
		// Each value name keys one PerfMon. The first sighting creates and registers it, and later
		// events only overwrite its tps. Any failure ends the loop, so the remaining values of
		// this event are not applied.
		PerfMon perfMon;

		// Iterate through all available values
		for (PerformanceMonitor.Value value : values) {
			// Retrieve the 'PerfMon' instance for the service name
			perfMon = mPerfMonMap.get(value.getName());

			// If it does not exist, create it and add it to the map, and to
			// the MBean server
			if (perfMon == null) {
				try {
					perfMon = new PerfMon(value.getName());
					mPerfMonMap.put(value.getName(), perfMon);
					ManagementFactory.getPlatformMBeanServer().registerMBean(perfMon, perfMon.getObjectName());
				} catch (MalformedObjectNameException e) {
					// Creation and registration failures are wrapped in EventException, the only
					// checked exception onEvent may throw.
					throw new EventException(e);
				} catch (NullPointerException e) {
					throw new EventException(e);
				} catch (InstanceAlreadyExistsException e) {
					throw new EventException(e);
				} catch (MBeanRegistrationException e) {
					throw new EventException(e);
				} catch (NotCompliantMBeanException e) {
					throw new EventException(e);
				}
			}

			// Update the transactions per second
			perfMon.setTps(value.getTps());
		}
	}

	/**
	 * Perform all the operations needed to shutdown the performance monitor JMX
	 * notification engine.
	 */
	private void terminate() {
		// Remove "this" as an observer from the performance monitor
		PerformanceMonitor.removeEventListener(this);

		// Unregister every mbean that we created
		MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
		// A failed unregistration throws out of terminate before the map is cleared, so shutdown
		// then keeps its instance as well. A PerfMon whose object name another one already held
		// was never registered and is skipped.
		for (PerfMon perfMon : mPerfMonMap.values()) {
			try {
				platformMBeanServer.unregisterMBean(perfMon.getObjectName());
			} catch (MBeanRegistrationException e) {
				throw new RuntimeException(e);
			} catch (InstanceNotFoundException e) {
				continue;
			}
		}

		// Clear the used data structures
		mPerfMonMap.clear();
	}
}
