package com.brirodor.shared.util;

import com.elsatra.common.SysTool;

/**
 * Exception being thrown on problems to create copies.
 */
public class CopyException extends Exception {

	/**
	 * Constructor with cause.
	 * 
	 * @param t  Cause of exception.
	 */
	public CopyException(Throwable t) {
		super(t);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
    public String getMessage() {
		// The message is always taken from the cause through SysTool, never from a message of its
		// own.
		return SysTool.getMessageOrStackTrace(getCause());
	}

}
