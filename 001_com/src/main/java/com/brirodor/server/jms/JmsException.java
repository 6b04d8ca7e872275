package com.brirodor.server.jms;

import javax.jms.JMSException;

/**
 * Base class for exceptions thrown from Jms classes.
 */
public class JmsException extends Exception {

	public JmsException(String message) {
		super(message);
	}

	public JmsException(String message, JMSException jex) {
		// Appends the formatted JMS chain, e.g. "could not create connection because of: <jex>.
		// LinkedException: <linked>".
		super(message + " because of: " + format(jex), jex);
	}
	
	/**
	 ************************************************************************
	 * Formats a human readable text from the JMS exception, its linked
	 * exception and the cause of the linked exception.
	 *
	 * @param jex JMS exception
	 * @return string with all aggregated exceptions
	 ************************************************************************
	 */
	public static String format(JMSException jex) {
		StringBuilder succ = new StringBuilder();
		Exception exLinked = jex.getLinkedException();

		if (exLinked != null) {
			Throwable ex0 = exLinked.getCause();
			
			// The cause is appended only when it differs from the linked exception, so nothing is
			// printed twice.
			if (ex0 == null || ex0 == exLinked)
				succ.append(jex).append(". LinkedException: ").append(exLinked);
			else
				succ.append(jex).append(". LinkedException: ").append(exLinked).append(". Cause: ").append(ex0);
		} else {
			succ.append(jex);
		}
		return succ.toString();
	}
}
