/*
 * Counts events per named monitor and, once per second, reports each monitor's transactions per
 * second to registered listeners. Callers get a monitor by name from a static cache and call add
 * for each event. A daemon Timer runs only while monitoring is enabled and at least one monitor
 * exists; each tick computes every monitor's rate under the class lock, then fires
 * TIMEFRAME_REACHED with the collected values outside that lock. Monitoring is switched on by
 * startup configuration or the start and stop commands, and removing the last monitor stops the
 * timer.
 */
package com.brirodor.server.performance;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class PerformanceMonitor {
	//
	private static final Logger LOG = Logger.getLogger(PerformanceMonitor.class);
	//
	private static final long TIMEFRAME = 1000L;
	//
	private static Timer sTimer = null;
	private static boolean sIsEnabled = false;
	private static final Map<String, PerformanceMonitor> sCache = new Hashtable<>(); // All get, put, remove, size operation should be synchronized.
	//
	//----------
	// - Event Listener
	//----------
	public enum Event {
		TIMEFRAME_REACHED,
	}

	// Event Data
	public static final class Value {
		private final String mName;
		private final long mTps;
		// Private constructor with default getter pattern as public interface
		private Value(final String name, final long tps) {
			mName = name;
			mTps = tps;
		}
		public String getName() {
			return mName;
		}
		public long getTps() {
			return mTps;
		}
	}

	//
	private static final PerformanceMonitorEventSupport sEventSupport = new PerformanceMonitorEventSupport();
	public static void addEventListener(final PerformanceMonitorEventListener listener) {
		sEventSupport.add(listener);
	}
	public static void removeEventListener(final PerformanceMonitorEventListener listener) {
		sEventSupport.remove(listener);
	}
	// Singleton pattern
	public static synchronized void startup(final Configuration configuration) throws ConfigurationException {
		sIsEnabled = configuration.getValue("Enable", false);
		//
		startTimer();
	}
	public static synchronized void shutdown() {
		sIsEnabled = false;
		stopTimer();
	}

	public static synchronized void processCommand(final String command) {
		if (command == null) throw new IllegalArgumentException(String.format("missing %s command parameter", PerformanceMonitor.class.getSimpleName()));
		//
		if ("start".equalsIgnoreCase(command)) {
			sIsEnabled = true;
			startTimer();
		} else {
			if ("stop".equalsIgnoreCase(command)) {
				sIsEnabled = false;
				stopTimer();
			}  else {
				throw new IllegalArgumentException(String.format("unknown %s command parameter '%s' received", PerformanceMonitor.class.getSimpleName(), command));
			}
		}
		//
	}

	public static synchronized PerformanceMonitor getInstance(final String name) {
		final String monitorName = "PerformanceMonitor." + name;
		PerformanceMonitor monitor = sCache.get(monitorName);
		//
		if (monitor == null) {
			monitor = new PerformanceMonitor(monitorName);
			//
			sCache.put(monitorName, monitor);
			startTimer();
		}
		//
		return monitor;
	}
	public static synchronized void removeInstance(final PerformanceMonitor monitor) {
		if (monitor != null) {
			sCache.remove(monitor.mName);
			//
			monitor.terminate();

			//
			if (sCache.isEmpty()) stopTimer();
		}
	}
	public static synchronized int size() {
		// Reports zero while disabled even if monitors are still cached.
		return (sIsEnabled) ? sCache.size() : 0;
	}
	// Inner Singleton Pattern
	private static synchronized void startTimer() {
		// All three conditions gate the timer, so startup, processCommand, getInstance and
		// removeInstance call startTimer or stopTimer again whenever one of them changes; delay
		// and period are both TIMEFRAME.
		if (sIsEnabled && (sTimer == null) && !sCache.isEmpty()) {
			sTimer = new Timer(PerformanceMonitor.class.getSimpleName(), true);
			//
			sTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					final Value[] data;
					// This class lock, also held by the static methods, serializes doEvent with
					// terminate, so the per-monitor fields used by calc and log need no lock of
					// their own.
					synchronized (PerformanceMonitor.class) {
						data = new Value[sCache.size()];
						//
						int count = 0;
						for (final PerformanceMonitor monitor : sCache.values()) {
							data[count++] = new Value(monitor.mName, monitor.doEvent());
						}
					}
					//
					try {
						// Listeners run after the lock is released, and an EventException is only
						// logged so the timer keeps its schedule.
						sEventSupport.fireEvent(Event.TIMEFRAME_REACHED, data);
					} catch (EventException e) {
						LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(e));
					}
				}
			}, TIMEFRAME, TIMEFRAME);
		}
	}
	private static synchronized void stopTimer() {
		if (sTimer != null) {
			sTimer.cancel();
			sTimer = null;
		}
	}
	//----------
	// - Manager
	//----------
	private final Logger mLogger;
	private final String mName;

	//
	private int mLogInterval = 10 * 60; // log interval is set to 10 minutes by default
	//
	private final AtomicLong mCount = new AtomicLong();
	//
	private long mTrx;
	private long mMillis;
	private long mCurMillis;
	private long mTps;
	private double mDeltaSeconds;
	//
	private PerformanceMonitor(final String name) {
		super();
		//
		mName = name;
		//
		mLogger = Logger.getLogger(mName); // Must be called after mName assignment
		mMillis = System.currentTimeMillis();
	}
	//
	// Interface
	public void setLogInterval(final int seconds) {
		mLogInterval = seconds;
	}
	public int getLogInterval() {
		return mLogInterval;
	}

	/**
	 * Atomic because callers' threads increment it while the timer thread drains it in calc.
	 */
	public long add() {
		return mCount.incrementAndGet();
	}

	/**
	 * Rates are computed every tick but the window only restarts when log runs, so the returned
	 * tps averages over the time since the last log, not the last second. With mLogInterval at
	 * zero or below, log never runs here and the window keeps growing from creation.
	 */
	long doEvent() {
		//
		calc();
		//
		if (mDeltaSeconds >= mLogInterval) if (mLogInterval > 0) log();
		//
		return mTps;
	}
	// Destructor
	void terminate() {
		// A final calc and log flush the events counted since the last window, written only at
		// debug level.
		calc();
		log();
	}
	//
	@SuppressWarnings("GrazieInspection")
	private void log() {
		if (mLogger.isDebugEnabled()) {
			mLogger.log(LogCode.SRV_0042, String.format("%s: processed %,d transactions in %,.2f s, resulting in %,d tps", mName, mTrx, mDeltaSeconds, mTps));
		}
		//
		mMillis = mCurMillis;
		mTrx = 0L;
	}
	//
	private void calc() {
		mTrx += mCount.getAndSet(0L);
		mCurMillis = System.currentTimeMillis();
		// Seconds since the window began; e.g. 3,000 events over 2.5 s give tps 1,200.
		mDeltaSeconds = (mCurMillis - mMillis) / 1000.0D;
		//
		mTps = Math.round(mTrx / mDeltaSeconds);
	}
}
