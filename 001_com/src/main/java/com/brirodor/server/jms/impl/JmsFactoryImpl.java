/*
 * Creates the JMS pieces the server uses from configuration sections: message builders and
 * readers, connection settings, the JNDI context, and connections, sessions, producers and
 * consumers. The usual order is createJmsConnectionConfiguration, then createContext, then
 * createConnectionFactory, then createConnection and createSession, and finally producers or
 * consumers on that session. Destinations are looked up by name through the context, except a
 * reply destination named TEMPORARY, which becomes a temporary queue of the session. Builders and
 * readers wrap either a map-message handler or a transaction writer or reader from the shared
 * transaction I/O factory. The only instance state is the profile, used to find connection
 * sections.
 */
package com.brirodor.server.jms.impl;

import com.elsatra.profile.Profile;
import com.brirodor.server.io.TransactionIOFactory;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.factory.StandardTransactionIOFactory;
import com.brirodor.server.jms.JmsBytesMessageBuilder;
import com.brirodor.server.jms.JmsConnectionConfiguration;
import com.brirodor.server.jms.JmsException;
import com.brirodor.server.jms.JmsFactory;
import com.brirodor.server.jms.JmsMapMessageBuilder;
import com.brirodor.server.jms.JmsMapMessageReader;
import com.brirodor.server.jms.JmsMessageBuilder;
import com.brirodor.server.jms.JmsMessageReader;
import com.brirodor.server.jms.JmsTextBytesMessageReader;
import com.brirodor.server.jms.JmsTextMessageBuilder;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.ProxyConfiguration;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JmsFactoryImpl implements JmsFactory
{
	// configuration parameter names

	private static final String CFG_JMS_CONNECTION =
		"JmsConnection";
	private static final String CFG_JMS_DESTINATION =
		"JmsDestination";
	private static final String CFG_JMS_MESSAGE_TYPE =
		"JmsMessageType";
	private static final String CFG_JMS_TRANSACTION_MODE =
		"JmsTransactionMode";
	private static final String CFG_REPLY_JMS_DESTINATION =
		"ReplyJmsDestination";
	private static final String CFG_REPLY_JMS_MESSAGE_TYPE =
		"ReplyJmsMessageType";
	private static final String CFG_MSG_CONTENT_TYPE =
		"MessageContentType";
	private static final String CFG_REPLY_MSG_CONTENT_TYPE =
		"ReplyMessageContentType";
	private static final String CFG_USE_PRODUCER_PROPERTIES =
		"UseProducerProperties";
	private static final String CFG_VARIABLES =
		"Variables";
	private static final String CFG_REPLY_VARIABLES =
		"ReplyVariables";

	// class implementation

	private enum MessageContentType
	{
		TEXT,
		BYTES;
	}

	/**
	 * One transaction I/O factory shared by all instances and used by both createJmsMessageBuilder
	 * and createJmsMessageReader.
	 */
	private static final TransactionIOFactory TRX_IO_FACTORY =
		StandardTransactionIOFactory.getInstance();

	// maps reader/writer parameter names to the JMS specific parameter names
	private static final Map<String,String> FORMAT_PARAMETERS;
	/**
	 * Reply map used with isReply true, so the reply side has its own keys for format, charset,
	 * variables, schema, template and URL-encoded format.
	 */
	private static final Map<String,String> REPLY_FORMAT_PARAMETERS;
	static
	{
		FORMAT_PARAMETERS =
			new HashMap<String,String>();
		FORMAT_PARAMETERS.put("Format","JmsMessageType");
		FORMAT_PARAMETERS.put("XsltFile","XmlMessageTemplate");
		REPLY_FORMAT_PARAMETERS =
			new HashMap<String,String>();
		REPLY_FORMAT_PARAMETERS.put("Format","ReplyJmsMessageType");
		REPLY_FORMAT_PARAMETERS.put("Charset","ReplyCharset");
		REPLY_FORMAT_PARAMETERS.put("Variables","ReplyVariables");
		REPLY_FORMAT_PARAMETERS.put("AvroSchema","ReplyAvroSchema");
		REPLY_FORMAT_PARAMETERS.put("XsltFile","ReplyXmlMessageTemplate");
		REPLY_FORMAT_PARAMETERS.put("UrlEncodedFormat","ReplyUrlEncodedFormat");
	}

	// instance data

	private final Profile mProfile;

	// constructor

	public JmsFactoryImpl(Profile profile)
	{
		mProfile = profile;
	}

	// interface method implementations - JmsFactory

	@Override
	public JmsMessageBuilder createJmsMessageBuilder(Configuration config, boolean isReply) throws ConfigurationException, InterruptedException
	{
		// isReply only picks which parameter names are read, e.g. ReplyJmsMessageType instead of
		// JmsMessageType.
		String messageType =
			config.getTrimmedRequiredValue((isReply) ? CFG_REPLY_JMS_MESSAGE_TYPE : CFG_JMS_MESSAGE_TYPE);

		JmsMessageBuilder messageContentBuilder;
		// A MAP message type, matched in any letter case, skips the transaction writer and builds
		// map entries from the listed variables.
		if( messageType.equalsIgnoreCase("MAP") )
		{
			String[] variables =
				config.getTrimmedCsvValues((isReply) ? CFG_REPLY_VARIABLES : CFG_VARIABLES);
			messageContentBuilder =
				new JmsMapMessageBuilder(config,variables);
		}
		else
		{
			// Other message types get a transaction writer built from config wrapped with the
			// request or reply parameter map.
			TransactionWriter trxWriter =
				TRX_IO_FACTORY.createTransactionWriter(new ProxyConfiguration(config,(isReply) ? REPLY_FORMAT_PARAMETERS : FORMAT_PARAMETERS),isReply);
			String contentType =
				config.getTrimmedValue((isReply) ? CFG_REPLY_MSG_CONTENT_TYPE : CFG_MSG_CONTENT_TYPE,MessageContentType.TEXT.toString());
			MessageContentType contentTypeEnum;
			try
			{
				// The value is upper-cased first, so "bytes" selects BYTES; a value such as "xml"
				// ends in the ConfigurationException below.
				contentTypeEnum =
					MessageContentType.valueOf(contentType.toUpperCase());
			}
			catch( IllegalArgumentException ex )
			{
				throw new ConfigurationException("invalid " + config.getParameter((isReply) ? CFG_REPLY_MSG_CONTENT_TYPE : CFG_MSG_CONTENT_TYPE) + ": " + contentType);
			}
			switch( contentTypeEnum )
			{
				case TEXT:
					messageContentBuilder =
						new JmsTextMessageBuilder(trxWriter);
					break;
				case BYTES:
					messageContentBuilder =
						new JmsBytesMessageBuilder(trxWriter);
					break;
				default:
					throw new RuntimeException("JmsMessageBuilder not yet implemented for message type " + contentTypeEnum);
			}
		}

		// Every content builder is wrapped so that JMS header and user properties from the
		// properties list are added around it.
		return new JmsMessageBuilderImpl(config,messageContentBuilder,isReply);
	}

	@Override
	public JmsMessageReader createJmsMessageReader(Configuration config, boolean isReply) throws ConfigurationException, InterruptedException
	{
		String messageType =
			config.getTrimmedRequiredValue((isReply) ? CFG_REPLY_JMS_MESSAGE_TYPE : CFG_JMS_MESSAGE_TYPE);

		JmsMessageReader messageContentReader;
		// MAP readers take the whole configuration; other types read the body through a
		// transaction reader that is shared by text and bytes messages.
		if( messageType.equalsIgnoreCase("MAP") )
		{
			messageContentReader =
				new JmsMapMessageReader(config,isReply);
		}
		else
		{
			TransactionReader trxReader =
				TRX_IO_FACTORY.createTransactionReader(new ProxyConfiguration(config,(isReply) ? REPLY_FORMAT_PARAMETERS : FORMAT_PARAMETERS),!isReply);
			messageContentReader =
				new JmsTextBytesMessageReader(trxReader);
		}

		return new JmsMessageReaderImpl(config,messageContentReader,isReply);
	}

	@Override
	public JmsConnectionConfiguration createJmsConnectionConfiguration(Configuration config) throws ConfigurationException
	{
		// JmsConnection names another section of the same profile that holds the connection
		// settings.
		String jmsConnectionName =
			config.getTrimmedRequiredValue(CFG_JMS_CONNECTION);
		// Checked first so that a missing section is reported with its name and the profile file
		// name.
		if( !mProfile.existsSection(jmsConnectionName) )
			throw new ConfigurationException("section [" + jmsConnectionName + "] not found in " + mProfile.getFilename());
		Configuration jmsConnectionConfig =
			Configuration.valueOf(mProfile,jmsConnectionName);
		return new JmsConnectionConfigurationImpl(jmsConnectionConfig);
	}

	@Override
	public Context createContext(JmsConnectionConfiguration jmsConnectionConfig) throws JmsException
	{
		// Only the factory class and provider URL go into the JNDI environment; user and password
		// are applied later by createConnection.
		Hashtable<String,String> env =
			new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,jmsConnectionConfig.getInitialContextFactory());
		env.put(Context.PROVIDER_URL,jmsConnectionConfig.getProviderUrl());
		try
		{
			// Lookups on the returned context are serialized, so one context can be shared by
			// threads.
			return new SynchronizedLookupInitialContext(env);
		}
		catch( NamingException ex )
		{
			throw new JmsException("failed to create initial context for " + jmsConnectionConfig.getInitialContextFactory() + ", " + jmsConnectionConfig.getProviderUrl() + " because of: " + ex);
		}
		
	}

	@Override
	public ConnectionFactory createConnectionFactory(JmsConnectionConfiguration jmsConnectionConfig, Context context) throws JmsException
	{
		try
		{
			// A bound object that is not a ConnectionFactory surfaces as ClassCastException and is
			// reported as a failed lookup like a naming error.
			return (ConnectionFactory)context.lookup(jmsConnectionConfig.getConnectionFactoryBindingName());
		}
		catch( ClassCastException ex )
		{
			throw new JmsException("lookup for connection factory '" + jmsConnectionConfig.getConnectionFactoryBindingName() + "' failed because of: " + ex.getMessage());
		}
		catch( NamingException ex )
		{
			throw new JmsException("lookup for connection factory '" + jmsConnectionConfig.getConnectionFactoryBindingName() + "' failed because of: " + ex);
		}
	}

	@Override
	public Connection createConnection(ConnectionFactory connectionFactory, String user, String password) throws JmsException
	{
		try
		{
			// A null user selects the no-credentials call; with a user, the password is passed
			// even if it is null.
			return (user == null) ? connectionFactory.createConnection() : connectionFactory.createConnection(user,password);
		}
		catch( JMSException ex )
		{
			throw new JmsException("could not create connection",ex);
		}
	}

	@Override
	public Session createSession(Connection connection, boolean transacted) throws JmsException
	{
		try
		{
			// The caller decides whether the session is transacted; the acknowledge mode is fixed
			// at AUTO_ACKNOWLEDGE.
			return connection.createSession(transacted,Session.AUTO_ACKNOWLEDGE);
		}
		catch( JMSException ex )
		{
			throw new JmsException("could not create session",ex);
		}
	}

	@Override
	public MessageProducer createProducer(Context context, Session session, Destination destination) throws JmsException
	{
		try
		{
			return session.createProducer(destination);
		}
		catch( JMSException ex )
		{
			throw new JmsException("could not create message producer",ex);
		}
	}

	@Override
	public MessageConsumer createConsumer(Context context, Session session, String destinationName) throws JmsException
	{
		Destination destination =
			getDestination(context,destinationName);
		try
		{
			return session.createConsumer(destination);
		}
		catch( JMSException ex )
		{
			throw new JmsException("could not create message consumer",ex);
		}
	}

	@Override
	public MessageConsumer createReplyConsumer(Context context, Session session, Destination replyDestination, String correlationId) throws JmsException
	{
		try
		{
			// single quotes are doubled to keep the id a literal inside the selector
			return (correlationId == null) ?
				session.createConsumer(replyDestination) :
				session.createConsumer(replyDestination,"JMSCorrelationID='" + correlationId.replace("'","''") + "'");
		}
		catch( JMSException ex )
		{
			throw new JmsException("could not create reply message consumer",ex);
		}
	}

	@Override
	public String getInputDestinationName(Configuration config) throws ConfigurationException
	{
		// Input and output destinations are both read from the same JmsDestination parameter.
		return config.getTrimmedRequiredValue(CFG_JMS_DESTINATION);
	}

	@Override
	public String getOutputDestinationName(Configuration config) throws ConfigurationException
	{
		return config.getTrimmedRequiredValue(CFG_JMS_DESTINATION);
	}

	@Override
	public String getReplyDestinationName(Configuration config, boolean replyable) throws ConfigurationException
	{
		// Optional, so null is returned when no ReplyJmsDestination is configured.
		return config.getTrimmedValue(CFG_REPLY_JMS_DESTINATION);
	}

	@Override
	public Destination getDestination(Context context, String destinationName) throws JmsException
	{
		try
		{
			return (Destination)context.lookup(destinationName);
		}
		catch( NamingException ex )
		{
			throw new JmsException("lookup for destination '" + destinationName + "' failed because of: " + ex);
		}
	}

	@Override
	public Destination getReplyDestination(Context context, Session session, String replyDestinationName) throws JmsException
	{
		// TEMPORARY, in any case, creates a new temporary queue that belongs to this session
		// instead of a JNDI lookup.
		if( replyDestinationName.equalsIgnoreCase("TEMPORARY") )
		{
			try
			{
				return session.createTemporaryQueue();
			}
			catch( JMSException ex )
			{
				throw new JmsException("could not create temporary reply queue",ex);
			}
		}
		else
			return getDestination(context,replyDestinationName);
	}

	@Override
	public boolean getTrxMode(Configuration config, boolean isReply) throws ConfigurationException
	{
		// Transaction mode is off by default and comes from JmsTransactionMode for both request
		// and reply.
		return config.getValue(CFG_JMS_TRANSACTION_MODE,false);
	}

	@Override
	public boolean useProducerProperties(Configuration config) throws ConfigurationException
	{
		return config.getValue(CFG_USE_PRODUCER_PROPERTIES,false);
	}

	@Override
	public long getTimeout(Destination outDest, Message outMsg) throws JmsException
	{
		try
		{
			// JMS gives expiration as an absolute time in milliseconds, or zero when the message
			// never expires.
			return outMsg.getJMSExpiration();
		}
		catch( JMSException ex )
		{
			throw new JmsException("could not get message expiration value",ex);
		}
	}

	// inner classes

	private static class SynchronizedLookupInitialContext extends InitialContext
	{
		private SynchronizedLookupInitialContext(Hashtable<?,?> env) throws NamingException
		{
			super(env);
		}

		@Override
		public Object lookup(String name) throws NamingException
		{
			synchronized( this )
			{
				return super.lookup(name);
			}
		}
	}

}
