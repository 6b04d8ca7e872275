/*
 * Keeps one cached counter per name and hands out copies of it, or a shared do-nothing counter
 * when the manager is not running. startup builds the singleton from configuration, checking the
 * chunk size and an optional auto-log period; a positive period starts a scheduler whose process
 * logs counters that have gone quiet. shutdown stops that scheduler and clears the singleton,
 * after which getInstance returns the disabled counter again. The name cache is static, so
 * counters created before a shutdown stay cached and keep the chunk they were built with.
 */
package com.brirodor.server.performance;

import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.ProcessException;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class PerformanceCounterManager {
	private static final int DEF_CHUNK = 10000; // TPS 1000 --> 10sec, TPS 500 --> 20sec, TPS 100 --> 100sec
	private static final long DEF_AUTO_LOG_TIME = 0L; // Default: off

	//
	// Singleton pattern
	private static PerformanceCounterManager sInstance = null;
	public static synchronized void startup(final Configuration configuration) throws ConfigurationException, InterruptedException {
		//
		assert (sInstance == null);
		sInstance = new PerformanceCounterManager(configuration);
	}

	public static synchronized void shutdown() {
		if (sInstance != null) {
			sInstance.terminate();
			sInstance = null;
		}
	}

	private static synchronized PerformanceCounterManager getInstance() {
		return sInstance;
	}

	public static PerformanceCounter getInstance(final String name) {
		final PerformanceCounterManager manager = getInstance();
		return (manager != null) ? manager.newInstance(name) : getDisabledInstance();
	}

	public static PerformanceCounter getDisabledInstance() {
		return DisabledPerformanceCounter.getInstance();
	}
	//
	// Manager
	//
	private static final Map<String, PerformanceCounter> mCache = new HashMap<>();
	//
	private final Scheduler mAutoLogScheduler;
	private final long mAutoLogTimeNanos;
	private final int mChunk;
	//
	private PerformanceCounterManager(final Configuration configuration) throws ConfigurationException, InterruptedException {
		super();
		//
		mChunk = configuration.getValue("Chunk", DEF_CHUNK);
		if (mChunk <= 0) throw new ConfigurationException("invalid " + configuration.getParameter("Chunk") + ": " + mChunk);
		//
		//
		final long autoLogTime = configuration.getValue("AutoLogTime", DEF_AUTO_LOG_TIME);
		if (autoLogTime < 0) throw new ConfigurationException("invalid " + configuration.getParameter("AutoLogTime") + ": " + autoLogTime);
		// AutoLogTime is read in seconds and converted to nanoseconds so AutoLogProcess can
		// compare it with System.nanoTime; zero keeps auto-logging off and leaves the scheduler
		// null.
		mAutoLogTimeNanos = autoLogTime * 1000000000L;
		if (autoLogTime > 0) {
			final SchedulerConfiguration schedulerConfiguration = new SchedulerConfiguration("PerformanceCounter-AutoLog");
			schedulerConfiguration.setPeriodTime(autoLogTime);
			schedulerConfiguration.setPeriodOffset(autoLogTime);
			//
			try {
				mAutoLogScheduler = new Scheduler(schedulerConfiguration, new AutoLogProcess());
				//
				mAutoLogScheduler.start();
			} catch (SchedulerException e) {
				throw new ConfigurationException("could not start AutoLog process because of: " + e.getMessage());
			}
		} else {
			mAutoLogScheduler = null;
		}
	}

	//
	private void terminate() {
		if (mAutoLogScheduler != null) mAutoLogScheduler.terminate(1L);
		//
	}
	/**
	 * Lookup and creation hold the same mCache lock, so two callers asking for a new name at once
	 * get copies of one counter rather than two separate ones.
	 */
	private PerformanceCounter newInstance(final String name) {
		PerformanceCounter performanceCounter = null;
		//
		synchronized (mCache) { // Must be synchronized for both get and put operations
			performanceCounter = mCache.get(name);
			if (performanceCounter == null) { // Create and cache the counter on first use
				performanceCounter = new PerformanceCounter(name, mChunk);
				mCache.put(name, performanceCounter);
			}
		}
		// Each caller gets its own copy sharing the cached statistics
		return performanceCounter.copy();
	}

	// Process definition
	private final class AutoLogProcess extends AbstractProcess {

		//
		@Override
		public void process() throws ProcessException, InterruptedException {
			final PerformanceCounter[] ary;
			synchronized (mCache) {
				// The values are copied into an array under the lock so the logging below runs
				// without blocking newInstance.
				ary = mCache.values().toArray(new PerformanceCounter[0]);
			}
			// Only counters whose last update is older than one auto-log period are logged and
			// reset; with AutoLogTime 60, a counter updated 30 s ago is skipped and one idle for
			// 90 s is flushed.
			final long threshold = System.nanoTime() - mAutoLogTimeNanos;
			// No need of synchronization
			for (final PerformanceCounter counter : ary) {
				counter.log(threshold);
			}
		} // process method
	}
}
