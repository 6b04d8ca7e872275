package com.brirodor.server.process;

import com.elsatra.terminatable.Terminatable;

public interface Process extends Terminatable {
	
	/**
	 * Process life cycle hook. It is invoked before the
	 * first call to <code>process()</code>.
	 * 
	 * @throws ProcessException throw when process could not be started
	 * @throws InterruptedException thrown when process was interrupted while starting
	 */
	void startProcess() throws ProcessException, InterruptedException;

	/**
	 * Process event.
	 * @throws ProcessException if process event failed
	 * @throws InterruptedException if process execution was interrupted
	 */
	void process() throws ProcessException, InterruptedException;

	/**
	 * Scheduler calls this after shutting down its executor and before terminate(), to signal a
	 * running process() to stop.
	 */
	void interrupt();
}
