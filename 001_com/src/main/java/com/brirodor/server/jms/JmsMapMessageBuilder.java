/*
 * Turns a transaction's values into a JMS MapMessage whose entries are all strings. With no
 * variable names given it copies every transaction value, in key order once
 * setSortedVariables(true) was called; otherwise it copies only the named variables, in the given
 * order. Null values are left out in both cases.
 */
package com.brirodor.server.jms;

import com.brirodor.server.core.Transaction;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.Resource;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class JmsMapMessageBuilder implements JmsMessageBuilder {

	private static final Set<Resource> NO_RESOURCE = Collections.emptySet();
	private final static String[] NO_VARIABLE = new String[0];

	private final String[] mVariables;
	private boolean mSortedVariables;

	public JmsMapMessageBuilder(Configuration cfg, String... variables)
	throws ConfigurationException {
		// A null varargs array becomes the empty one, so createJmsMessage can test the length
		// without a null check; passing no names selects the copy-everything mode.
		mVariables = (variables == null) ? NO_VARIABLE: variables;
		
	}

	@Override
	public boolean doCreateJmsMessage(Transaction trx) {
		return true;
	}
	
	@Override
	public Message createEmptyJmsMessage(JmsConnection conn, Session session)
	throws JmsException {
		try {
			return session.createMapMessage();
		} catch (JMSException jex) {
			throw new JmsException("could not create JMS message", jex);
		}
	}

	@Override
	public Message createJmsMessage(JmsConnection conn, Session session, MessageProducer producer, Transaction trx)
	throws JmsException {
		try {
			final MapMessage mapMessage = session.createMapMessage();

			if (mVariables.length == 0) {
				Map<String, Object> trxMap;
				if (mSortedVariables) {
					// Copying into a TreeMap orders entries by key, so keys b, a are written as a,
					// b; unsorted, the transaction map's own iteration order applies.
					trxMap = new TreeMap<String, Object>(trx.getValues());
				} else {
					trxMap = trx.getValues();
				}
				
				for (Map.Entry<String, Object> entry : trxMap.entrySet()) {
					Object value = entry.getValue();
					if (value != null) {
						mapMessage.setString(entry.getKey(), value.toString());
					}
				}
			} else {
				for (String variable : mVariables) {
					Object value = trx.getValue(variable);
					if (value != null) {
						mapMessage.setString(variable, value.toString());
					}
				}
			}
						
			return mapMessage;
		}
		catch (JMSException jex) {
			// Failures while filling the message surface as JmsConnectionLostException, whereas
			// createEmptyJmsMessage reports a plain JmsException.
			throw new JmsConnectionLostException("could not create JMS message", jex);
		}
	}

	@Override
	public String[] getVariables() {
		return mVariables;
	}

	@Override
	public Set<Resource> getResources() {
		return NO_RESOURCE;
	}

	@Override
	public void setLogPrefix(String prefix) {
	}

	@Override
	public void setSortedVariables(boolean sort) {
		mSortedVariables = sort;
	}

}
