/*
 * Copies every entry of a received JMS MapMessage into the transaction under the same name, using
 * Transaction.maybeSet for each value. Any other message type is rejected with a JmsException
 * naming its class; the configuration and reply flag given to the constructor are ignored.
 */
package com.brirodor.server.jms;

import com.brirodor.server.core.Transaction;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.Resource;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

public class JmsMapMessageReader implements JmsMessageReader {

	private static final Set<Resource> NO_RESOURCE = Collections.emptySet();
	private static final Set<String> NO_PROJECT = Collections.emptySet();

	public JmsMapMessageReader(Configuration cfg, boolean isReply) {
	}

	@Override
	public void readJmsMessage(Message jmsMsg, Transaction trx)
	throws JmsException {

		if (!(jmsMsg instanceof MapMessage))
			throw new JmsException("invalid type of received message: " + jmsMsg.getClass().getSimpleName());

		final MapMessage mapMessage = (MapMessage) jmsMsg;
		
		Enumeration<String> keys;
		try {
			keys = mapMessage.getMapNames();
			while (keys.hasMoreElements()) {
				final String name = keys.nextElement();
				// getObject returns each value in its stored type, so entries keep their JMS types
				// instead of becoming strings as JmsMapMessageBuilder writes them.
				trx.maybeSet(name, mapMessage.getObject(name));
			}
		} catch (JMSException jex) {
			throw new JmsException("error getting content of JMS message", jex);
		}
	}


	@Override
	public Set<Resource> getResources() {
		return NO_RESOURCE;
	}

	@Override
	public Set<String> getProjectNames() {
		return NO_PROJECT;
	}

	@Override
	public void setLogPrefix(String prefix) {
	}
}
