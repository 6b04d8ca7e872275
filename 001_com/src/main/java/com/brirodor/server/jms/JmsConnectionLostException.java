package com.brirodor.server.jms;

import javax.jms.JMSException;

/**
 * Exception indicating that the JMS connection has been lost.
 */
public class JmsConnectionLostException extends JmsException {

	/**
	 * Used where a failure is treated as loss of the connection itself.
	 */
	JmsConnectionLostException(String message) {
		super(message);
	}

	JmsConnectionLostException(String message, JMSException jex) {
		super(message, jex);
	}
}
