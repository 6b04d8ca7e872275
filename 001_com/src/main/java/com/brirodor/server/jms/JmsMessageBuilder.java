/*
 * Contract for turning a transaction into an outgoing JMS message, implemented by
 * JmsMapMessageBuilder.
 */
package com.brirodor.server.jms;

import com.brirodor.server.core.Transaction;
import com.brirodor.shared.configuration.Resource;

import java.util.Set;

import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public interface JmsMessageBuilder {

	boolean doCreateJmsMessage(Transaction trx);

	Message createEmptyJmsMessage(JmsConnection conn, Session session)
	throws JmsException;

	Message createJmsMessage(JmsConnection conn, Session session, MessageProducer producer, Transaction trx)
	throws JmsException;

	/**
	 * In JmsMapMessageBuilder an empty array here means every transaction value is copied into the
	 * message.
	 */
	String[] getVariables();
	Set<Resource> getResources();
	void setLogPrefix(String prefix);
	
	/**
	 * 
	 * @param sort if true, sort variables if no explicit variables are defined
	 */
	void setSortedVariables(boolean sort);

}
