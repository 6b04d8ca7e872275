/*
 * Wraps a message content reader and first copies JMS header fields and user properties of a
 * received message into the transaction. The constructor splits the configured property names into
 * known header properties, matched by upper-cased name against JmsMessageHeaderProperty, and other
 * names kept as dynamic properties. readJmsMessage handles headers, then dynamic properties, then
 * hands the message to the content reader for the body. The other methods delegate unchanged.
 */
package com.brirodor.server.jms.impl;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.jms.JmsException;
import com.brirodor.server.jms.JmsMessageHeaderProperty;
import com.brirodor.server.jms.JmsMessageReader;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;

class JmsMessageReaderImpl implements JmsMessageReader
{
	// configuration parameter names

	private static final String CFG_JMS_MESSAGE_PROPERTIES =
		"JmsMessageProperties";
	private static final String CFG_REPLY_JMS_MESSAGE_PROPERTIES =
		"ReplyJmsMessageProperties";

	// instance data

	private final JmsMessageReader mMessageContentReader;
	private final Map<String,JmsMessageHeaderProperty> mWellKnownProperties;
	private final String[] mDynamicProperties;

	// constructor

	JmsMessageReaderImpl(Configuration config, JmsMessageReader messageContentReader, boolean isReply) throws ConfigurationException
	{
		// Unlike the builder, this map is case-sensitive, so names differing only in case stay
		// separate entries.
		mWellKnownProperties =
			new HashMap<String,JmsMessageHeaderProperty>();

		mMessageContentReader =
			messageContentReader;

		String[] msgProps =
			config.getTrimmedCsvValues((isReply) ? CFG_REPLY_JMS_MESSAGE_PROPERTIES : CFG_JMS_MESSAGE_PROPERTIES);
		List<String> dynamicPropertiesList =
			new ArrayList<String>();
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
				// Names that match no header constant are read later as message properties, in
				// list order.
				dynamicPropertiesList.add(msgProp);
			}
		}
		mDynamicProperties =
			dynamicPropertiesList.toArray(new String[0]);
	}

	// interface method implementations - JmsMessageReader

	@Override
	public void readJmsMessage(Message msg, Transaction txn) throws JmsException
	{
		for( Map.Entry<String,JmsMessageHeaderProperty> prop : mWellKnownProperties.entrySet() )
		{
			// Each header value is offered to the transaction under the name as written in the
			// configuration.
			txn.maybeSet(
				prop.getKey(),
				JmsMessageHeaderProperty.getProperty(msg,prop.getValue()));
		}
		for( String prop : mDynamicProperties )
		{
			try
			{
				// getObjectProperty keeps the property's own type instead of converting it to a
				// string.
				txn.maybeSet(prop,msg.getObjectProperty(prop));
			}
			catch( JMSException ex )
			{
				throw new JmsException("could not get property [" + prop + "]",ex);
			}
		}

		// The body is read last, after all header and property values have been offered to the
		// transaction.
		mMessageContentReader.readJmsMessage(msg,txn);
	}

	@Override
	public Set<Resource> getResources()
	{
		return mMessageContentReader.getResources();
	}

	@Override
	public Set<String> getProjectNames()
	{
		return mMessageContentReader.getProjectNames();
	}

	@Override
	public void setLogPrefix(String prefix)
	{
		mMessageContentReader.setLogPrefix(prefix);
	}

}
