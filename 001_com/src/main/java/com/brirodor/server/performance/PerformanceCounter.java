/*
 * Times repeated operations and aggregates their durations into statistics that are written to the
 * log. A caller brackets each operation with start and stop, and can suspend the clock with pause
 * and resume. stop passes the elapsed milliseconds to the nested Stats, which logs and resets
 * itself once a chunk of updates has built up. Copies made by copy share one Stats but each keeps
 * its own start time, so several threads can time the same named counter while Stats serializes
 * every update through its synchronized methods.
 */
package com.brirodor.server.performance;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.Logger;

@SuppressWarnings("WeakerAccess")
public class PerformanceCounter implements Cloneable {
	private static final double NANOS2MS = 1E6; // nanos to milli seconds

	private final Stats mStats;

	//
	private long mNanos = 0L;
	//
	public PerformanceCounter(final String name, final int chunk) {
		super();
		mStats = new Stats(name, chunk);
	}
	//
	// Interface
	public PerformanceCounter copy() {
		try {
			return (PerformanceCounter) clone(); // Shallow copy, the Stats are shared
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Timing only runs while the Stats logger is at debug level; a zero start value makes stop,
	 * pause and resume do nothing for this run.
	 */
	public void start() {
		mNanos = mStats.mLogger.isDebugEnabled() ? System.nanoTime() : 0L; // NOTE! If Logger isn't debug, ignore all operations from this object
	}

	public void stop() {
		if (mNanos > 0) {
			final long now = System.nanoTime();
			final double millis = (now - mNanos) / NANOS2MS; // Millis with fractions
			mStats.update(now, millis);
		}
	}

	public void pause() {
		// A negative value marks the counter as paused and keeps the elapsed time
		if (mNanos > 0) mNanos -= (System.nanoTime() + 1);
	}

	public void resume() {
		// Adding the resume time back moves the start forward by the paused span. Example: start
		// at 1000 and pause at 1500 give -501, resume at 2000 gives 1500, and stop at 2300
		// measures 800 = 500 + 300. The +1 in both steps keeps the paused value negative even if
		// pause lands on the same nanosecond as start.
		if (mNanos < 0) mNanos += (System.nanoTime() + 1);
	}

	public void log() { // Force log
		mStats.log(0);
	}

	public void log(final long threshold) { // Log only if the last update is older than the threshold
		mStats.log(threshold);
	}

	public long getCount() {
		return mStats.getCount();
	}

	public double getLastMillis() {
		return mStats.getLastMillis();
	}

	public double getSum() {
		return mStats.getSum();
	}

	public long getTps() {
		return mStats.getTps();
	}

	public double getAvg() {
		return mStats.getAvg();
	}

	public void setLevel(final LogLevel level) {
		mStats.mLogger.setLevel(level);
	}

	@Override
	public String toString() {
		return mStats.toString();
	}

	private static final class Stats {
		private final Logger mLogger;
		private final String mName;
		private final int mChunk;
		//
		private long mCount = 0L;
		private long mLastNanoTime = 0L;
		private double mLastMillis = 0.0D;
		private double mSum = 0.0D;
		/**
		 * Starts at the largest double so the first update always becomes the minimum; reset
		 * restores this value.
		 */
		private double mMin = Double.MAX_VALUE;
		private double mMax = 0.0D;

		private Stats(final String name, final int chunk) {
			super();
			//
			mName = "PerformanceCounter." + name;
			mLogger = Logger.getLogger(mName); // Must be called after mName assignment
			// No need of reset operations
			mChunk = chunk;
		}

		private synchronized void update(final long nanos, final double millis) {
			//
			++mCount;
			mLastNanoTime = nanos;
			mLastMillis = millis;
			mSum += mLastMillis;
			if (mLastMillis < mMin) mMin = mLastMillis;
			if (mLastMillis > mMax) mMax = mLastMillis;
			//
			if (mCount >= mChunk) {
				// Once mChunk updates have built up, the batch is logged and the totals restart,
				// so each log line covers one chunk.
				mLogger.log(LogCode.SRV_0041, toString());
				reset();
			}
		}

		private synchronized void log(final long threshold) {
			// threshold is a System.nanoTime instant; zero forces the log, otherwise the stats are
			// logged and reset only when the last update came before that instant.
			if ((mCount > 0) && ((threshold == 0) || (mLastNanoTime < threshold))) {
				if (mLogger.isDebugEnabled()) mLogger.log(LogCode.SRV_0041, toString());
				reset();
			}
		}

		private synchronized void reset() {
			//
			mCount = 0L;
			mLastNanoTime = 0L;
			mLastMillis = 0.0D;
			mSum = 0.0D;
			mMin = Double.MAX_VALUE;
			mMax = 0.0D;
			//
		}

		// Interface
		private synchronized long getCount() {
			return mCount;
		}

		private synchronized double getLastMillis() {
			return mLastMillis;
		}

		private synchronized double getSum() {
			return mSum;
		}

		private synchronized long getTps() {
			// Sum is in milliseconds, so 1000 * count / sum gives transactions per second; e.g.
			// 500 updates totalling 250 ms yield 2000.
			return (mSum == 0) ? 0 : Math.round(1000 * mCount / mSum);
		}

		private synchronized double getAvg() {
			return (mCount == 0) ? 0 : mSum / mCount;
		}

		// Object overrides
		@Override
		public synchronized String toString() {
			return String.format("%s: processed %,d transactions in %,.2f ms, resulting in %,d tps (avg=%,.2f, min=%,.2f, max=%,.2f)", mName, mCount, mSum, getTps(), getAvg(), mMin, mMax);
		}
	}
}
