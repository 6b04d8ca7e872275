/*
 * Base Process with empty lifecycle hooks; interrupt only sets a volatile flag that subclasses may
 * poll.
 */
package com.brirodor.server.process;

public abstract class AbstractProcess implements Process {
	protected volatile boolean mIsInterrupted = false;
	
	@Override
	public void startProcess() throws ProcessException, InterruptedException {
	}

	@Override
	public void terminate() {
	}

	@Override
	public void interrupt() {
		mIsInterrupted = true;
	}
}
