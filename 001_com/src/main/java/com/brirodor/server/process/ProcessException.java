/*
 * Checked exception carrying only a message; Scheduler logs it or rewraps it.
 */
package com.brirodor.server.process;

public class ProcessException extends Exception {

	public ProcessException(String message) {
		super(message);
	}
}
