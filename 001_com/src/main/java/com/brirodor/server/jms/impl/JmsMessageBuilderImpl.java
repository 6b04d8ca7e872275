/*
 * Wraps a message content builder and adds JMS header fields and user properties to each message
 * it creates. The constructor splits the configured property names into known header properties,
 * matched by upper-cased name against JmsMessageHeaderProperty, and dynamic names set as string
 * properties. createJmsMessage first lets the content builder make the message, then copies
 * transaction values into headers and properties, and falls back to producer defaults for delivery
 * mode, priority and expiration. All other methods pass straight through to the content builder,
 * except getVariables, which adds the property names.
 */
package com.brirodor.server.jms.impl;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.jms.JmsConnection;
import com.brirodor.server.jms.JmsException;
import com.brirodor.server.jms.JmsMessageBuilder;
import com.brirodor.server.jms.JmsMessageHeaderProperty;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.Resource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

class JmsMessageBuilderImpl implements JmsMessageBuilder
{
	// configuration parameter names

	private static final String CFG_JMS_MESSAGE_PROPERTIES =
		"JmsMessageProperties";
	private static final String CFG_REPLY_JMS_MESSAGE_PROPERTIES =
		"ReplyJmsMessageProperties";

	// instance data

	private final JmsMessageBuilder mMessageContentBuilder;
	private final TreeMap<String,JmsMessageHeaderProperty> mWellKnownProperties;
	private final TreeSet<String> mDynamicProperties;
	private final String[] mAllVariables;

	// constructor

	JmsMessageBuilderImpl(Configuration config, JmsMessageBuilder messageContentBuilder, boolean isReply) throws ConfigurationException
	{
		// Both collections ignore case, so "JMSPriority" and "jmspriority" in the list end up as
		// one entry.
		mWellKnownProperties =
			new TreeMap<String,JmsMessageHeaderProperty>(String.CASE_INSENSITIVE_ORDER);
		mDynamicProperties =
			new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		mMessageContentBuilder =
			messageContentBuilder;

		String[] msgProps =
			config.getTrimmedCsvValues((isReply) ? CFG_REPLY_JMS_MESSAGE_PROPERTIES : CFG_JMS_MESSAGE_PROPERTIES);
		// For example "JMSPriority, Region" puts JMSPriority in the known map and Region in the
		// dynamic set.
		for( String msgProp : msgProps )
		{
			try
			{
				mWellKnownProperties.put(
					msgProp,
					JmsMessageHeaderProperty.valueOf(msgProp.toUpperCase()));
			}
			catch( IllegalArgumentException ex )
			{
				mDynamicProperties.add(msgProp);
			}
		}

		// Variables the message needs: content builder variables plus every property name. The
		// HashSet drops exact duplicates and leaves the array in no set order.
		Set<String> allVariablesSet =
			new HashSet<String>(Arrays.asList(messageContentBuilder.getVariables()));
		for( String msgProp : msgProps )
		{
			allVariablesSet.add(msgProp);
		}
		mAllVariables =
			allVariablesSet.toArray(new String[0]);
	}

	// interface method implementations - JmsMessageBuilder

	@Override
	public Message createEmptyJmsMessage(JmsConnection jmsConn, Session session) throws JmsException
	{
		return mMessageContentBuilder.createEmptyJmsMessage(jmsConn,session);
	}

	@Override
	public Message createJmsMessage(JmsConnection jmsConn, Session session, MessageProducer producer, Transaction txn) throws JmsException
	{
		Message msg =
			mMessageContentBuilder.createJmsMessage(jmsConn,session,producer,txn);
		Set<JmsMessageHeaderProperty> setProperties =
			null;
		// Only properties whose transaction value is not null are set, and each one set is
		// recorded so it is not overwritten by a default below.
		for( Map.Entry<String,JmsMessageHeaderProperty> prop : mWellKnownProperties.entrySet() )
		{
			Object propVal =
				txn.getValue(prop.getKey());
			if( propVal != null )
			{
				JmsMessageHeaderProperty prop2 =
					prop.getValue();
				// Destination headers hold a name in the transaction, which is resolved to a
				// Destination through the connection before it is set.
				if( (prop2 == JmsMessageHeaderProperty.JMSDESTINATION) || (prop2 == JmsMessageHeaderProperty.JMSREPLYTO) )
					JmsMessageHeaderProperty.setProperty(msg,prop2,jmsConn.getDestination(propVal.toString()));
				else
					JmsMessageHeaderProperty.setProperty(msg,prop2,propVal);
				// The set is created on first use; null means no known property was set from the
				// transaction.
				if( setProperties == null )
					setProperties = new HashSet<JmsMessageHeaderProperty>();
				setProperties.add(prop2);
			}
		}
		// These three take the producer's defaults unless the transaction already supplied them.
		setDefaultProperty(setProperties,JmsMessageHeaderProperty.JMSDELIVERYMODE,msg,producer);
		setDefaultProperty(setProperties,JmsMessageHeaderProperty.JMSPRIORITY,msg,producer);
		setDefaultProperty(setProperties,JmsMessageHeaderProperty.JMSEXPIRATION,msg,producer);
		for( String prop : mDynamicProperties )
		{
			Object propVal =
				txn.getValue(prop);
			if( propVal != null )
			{
				try
				{
					// Dynamic properties are always written as strings, using the value's
					// toString.
					msg.setStringProperty(prop,propVal.toString());
				}
				catch( JMSException ex )
				{
					throw new JmsException("could not set property [" + prop + "] with value '" + propVal + "'",ex);
				}
			}
		}
		return msg;
	}

	@Override
	public boolean doCreateJmsMessage(Transaction txn)
	{
		return mMessageContentBuilder.doCreateJmsMessage(txn);
	}

	@Override
	public String[] getVariables()
	{
		return mAllVariables;
	}

	@Override
	public Set<Resource> getResources()
	{
		return mMessageContentBuilder.getResources();
	}

	@Override
	public void setLogPrefix(String prefix)
	{
		mMessageContentBuilder.setLogPrefix(prefix);
	}

	@Override
	public void setSortedVariables(boolean sorted)
	{
		mMessageContentBuilder.setSortedVariables(sorted);
	}

	// utility methods

	private void setDefaultProperty(Set<JmsMessageHeaderProperty> setProperties, JmsMessageHeaderProperty prop, Message msg, MessageProducer producer) throws JmsException
	{
		// A null set means nothing was set from the transaction, so the default is applied.
		if( (setProperties == null) || !setProperties.contains(prop) )
		{
			JmsMessageHeaderProperty.setDefaultProperty(msg,prop,producer);
		}
	}

}
