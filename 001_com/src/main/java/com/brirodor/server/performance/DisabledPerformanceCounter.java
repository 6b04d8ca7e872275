package com.brirodor.server.performance;

import com.brirodor.server.logging.LogLevel;

// Null object pattern!
class DisabledPerformanceCounter extends PerformanceCounter {

	// Singleton pattern
	private static final DisabledPerformanceCounter sInstance = new DisabledPerformanceCounter();
	// Constructors
	private DisabledPerformanceCounter() {
		// The getters not overridden here read this Stats, which is never updated, so they report
		// zeros.
		super(null, 0);
	}
	// Resource Interface
	static PerformanceCounter getInstance() {
		return sInstance;
	}

	/**
	 * Returning the shared instance keeps copy() from allocating.
	 */
	@Override
	public DisabledPerformanceCounter copy() {
		return sInstance; // The singleton is shared, no copy needed
	}

	@Override
	public void start() {
		// Do nothing
	}

	@Override
	public void stop() {
		// Do nothing
	}

	@Override
	public void pause() {
		// Do nothing
	}

	@Override
	public void resume() {
		// Do nothing
	}

	@Override
	public void log() {
		// Do nothing
	}

	@Override
	public long getCount() {
		return 0;
	}

	@Override
	public void setLevel(final LogLevel level) {
		// Do nothing
	}

	@Override
	public String toString() {
		return "Performance Counter is disabled";
	}

}
