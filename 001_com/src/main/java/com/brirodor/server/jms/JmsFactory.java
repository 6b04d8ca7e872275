/*
 * Provider-specific hooks that JmsConnection calls to build its naming context, connection
 * factory, connections, sessions, producers, consumers and destinations, plus lookups of
 * destination names and modes from a Configuration. JmsConnection calls createContext once, then
 * createConnectionFactory with that context, and then createConnection again on every reconnect
 * attempt; all its other Context-taking calls pass that same context. Implementations are obtained
 * through JmsFactoryPool, which creates them by class name with the server profile as the
 * constructor argument.
 */
package com.brirodor.server.jms;

import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;

public interface JmsFactory {
	public JmsMessageBuilder createJmsMessageBuilder(Configuration cfg, boolean isReply)
	throws ConfigurationException, InterruptedException;

	public JmsMessageReader createJmsMessageReader(Configuration cfg, boolean isReply)
	throws ConfigurationException, InterruptedException;

	public JmsConnectionConfiguration createJmsConnectionConfiguration(Configuration cfg)
	throws ConfigurationException;

	public Context createContext(JmsConnectionConfiguration cfg)
	throws JmsException;

	public ConnectionFactory createConnectionFactory(JmsConnectionConfiguration cfg, Context initialContext)
	throws JmsException;

	/**
	 * Failures arrive as JmsException, which JmsConnection lets escape from connect, so a
	 * reconnect attempt logs the failure and retries after the interval.
	 */
	public Connection createConnection(ConnectionFactory connectionFactory, String user, String password)
	throws JmsException;

	/**
	 * Receives the connection's current Connection; a reconnect closes it and assigns a new one,
	 * so sessions made before that belong to the closed connection.
	 */
	public Session createSession(Connection connection, boolean trxMode)
	throws JmsException;

	public MessageProducer createProducer(Context initialContext, Session session, Destination destination)
	throws JmsException; 
	
	public MessageConsumer createConsumer(Context initialContext, Session session, String destinationName)
	throws JmsException;
    
	public MessageConsumer createReplyConsumer(Context initialContext, Session session, Destination destination, String selector)
	throws JmsException;
	
	public String getInputDestinationName(Configuration cfg)
	throws ConfigurationException;

	public String getOutputDestinationName(Configuration cfg)
	throws ConfigurationException;

	public String getReplyDestinationName(Configuration cfg, boolean replyable)
	throws ConfigurationException;

	public Destination getDestination(Context initialContext, String destinationName)
	throws JmsException;

	public Destination getReplyDestination(Context initialContext, Session session, String destinationName)
	throws JmsException;

	
	public boolean getTrxMode(Configuration cfg, boolean replyable)
	throws ConfigurationException;

	public boolean useProducerProperties(Configuration cfg)
	throws ConfigurationException;

	public long getTimeout(Destination destination, Message inMsg)
    throws JmsException;
}
