/*
 * Binds a MessageListener to an input destination over a pooled JMS connection and, when
 * configured, keeps a reply session and producer so processed requests can be answered. start
 * obtains the connection, registers this object for reconnect callbacks and builds the session,
 * consumer and reply objects; onReconnect rebuilds or clears them as the connection comes and
 * goes. sendReply sends a reply correlated to the request's message ID, reconnecting and retrying
 * on connection loss, and commitIfTrxMode commits both sessions in transacted mode. This session
 * state is shared across threads under the instance lock; terminate closes everything and
 * deregisters.
 */
package com.brirodor.server.jms;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class JmsMessageListener implements JmsReconnectListener {

  private static final Logger LOG = Logger.getLogger(JmsMessageListener.class);

  private static final String CFG_SEND_REPLY = "SendReply";

  private final JmsConnectionConfiguration mConfiguration;
  private final JmsFactory mJmsFactory;
  private final MessageListener mMessageListener;
  private final String mDestinationBindingName;
  /**
   * Null unless SendReply is true; when null, replies go to each request's JMSReplyTo instead of a
   * fixed destination.
   */
  private final String mReplyDestinationName;
  private final JmsMessageBuilder mReplyJmsMessageBuilder;
  private final boolean mIsTrxMode;
  private final boolean mUseProducerProperties;
  private JmsConnection mJmsConnection;
  /**
   * Set by initialize and cleared on disconnect; maybeSendReply and commitIfTrxMode treat a null
   * session as a lost connection.
   */
  private Session mSession;
  private Session mReplySession;
  private MessageConsumer mMessageConsumer;
  private MessageProducer mReplyMessageProducer;
  private Destination mReplyDestination;

  public JmsMessageListener(Configuration inConfiguration,
      JmsFactory inJmsFactory, MessageListener inMessageListener, JmsMessageBuilder inReplyJmsMessageBuilder)
      throws ConfigurationException, JmsException {
    mConfiguration = inJmsFactory.createJmsConnectionConfiguration(inConfiguration);
    mJmsFactory = inJmsFactory;
    mMessageListener = inMessageListener;
    mDestinationBindingName = inJmsFactory.getInputDestinationName(inConfiguration);
    boolean lSendReply = inConfiguration.getValue(CFG_SEND_REPLY, false);
    mReplyDestinationName = lSendReply ?
      inJmsFactory.getReplyDestinationName(inConfiguration, true) : null;
    mReplyJmsMessageBuilder = inReplyJmsMessageBuilder;
    // A fixed reply destination needs a builder to create the reply messages sent to it.
    assert (mReplyDestinationName == null) || (mReplyJmsMessageBuilder != null);
    mIsTrxMode = inJmsFactory.getTrxMode(inConfiguration, true);
    mUseProducerProperties = inJmsFactory.useProducerProperties(inConfiguration);
  }

  /**
   * Must run before sendReply or commitIfTrxMode, which use the connection and session it creates.
   */
  public void start() throws JmsException {
    mJmsConnection = JmsConnectionPool.getConnection(mConfiguration, mJmsFactory);
    mJmsConnection.registerReconnectListener(this);
    initialize();
  }

  // synchronized because interacts with other methods that might be running in other threads
  @Override
  public synchronized void onReconnect(boolean inConnected) throws JmsException {
    if (inConnected) {
      initialize();
    }
    else {
      // The objects are dropped without being closed, so a later send sees a null session and
      // reports a lost connection, which makes sendReply reconnect.
      mSession = null;
      mReplySession = null;
      mMessageConsumer = null;
      mReplyMessageProducer = null;
      mReplyDestination = null;
    }
  }

  /**
   * Closes consumer, reply producer, session and reply session in that order; a close failure is
   * only logged at debug level, so each remaining resource is still closed. Deregistration happens
   * outside the lock.
   */
  public void terminate() {
    boolean lIsDebugEnabled = LOG.isDebugEnabled();
    synchronized (this) {
      if (mMessageConsumer != null) {
        try {
          mMessageConsumer.close();
        }
        catch (JMSException jEx) {
          // do nothing.
          if (lIsDebugEnabled) {
            LOG.log(LogCode.DBG_DEBUG,
              "JmsMessageListener: failed to close message consumer " +
                "because of: " + JmsException.format(jEx));
          }
        }
      }
      // The reply session is closed after the request session.
      if (mReplyMessageProducer != null) {
        try {
          mReplyMessageProducer.close();
        }
        catch (JMSException jEx) {
          // Do nothing.
          if (lIsDebugEnabled) {
            LOG.log(LogCode.DBG_DEBUG,
              "JmsMessageListener: failed to close reply message producer " +
                "because of: " + JmsException.format(jEx));
          }
        }
      }
      if (mSession != null) {
        try {
          mSession.close();
        }
        catch (JMSException jEx) {
          // do nothing.
          if (lIsDebugEnabled) {
            LOG.log(LogCode.DBG_DEBUG,
              "JmsMessageListener: failed to close session " +
                "because of: " + JmsException.format(jEx));
          }
        }
      }
      if (mReplySession != null) {
        try {
          mReplySession.close();
        }
        catch (JMSException jEx) {
          // do nothing.
          if (lIsDebugEnabled) {
            LOG.log(LogCode.DBG_DEBUG,
              "JmsMessageListener: failed to close reply session " +
                "because of: " + JmsException.format(jEx));
          }
        }
      }
    }
    // Null when start was never called.
    if (mJmsConnection != null) {
      mJmsConnection.deregisterReconnectListener(this);
    }
  }

  // does nothing when not in transacted mode
  public void commitIfTrxMode() throws JmsException {
    if (mIsTrxMode) {
      synchronized (this) {
        if (mSession != null) {
          try {
            mSession.commit();
            // The reply session exists only with a configured reply destination or after a reply
            // was sent to a JMSReplyTo, hence the null check.
            if (mReplySession != null) {
              mReplySession.commit();
            }
          }
          catch (JMSException jEx) {
            throw new JmsException("could not commit", jEx);
          }
        }
        else {
          // Thrown as plain JmsException, not JmsConnectionLostException, so no reconnect is
          // attempted from here.
          throw new JmsException("could not commit because of: session lost");
        }
      }
    }
  }

  /**
   * False when no reply builder was supplied; otherwise the builder decides for each transaction.
   */
  public boolean doReply(Transaction inTransaction) {
    return mReplyJmsMessageBuilder != null && mReplyJmsMessageBuilder.doCreateJmsMessage(inTransaction);
  }

  /**
   * Retries without limit: each JmsConnectionLostException triggers a reconnect and another
   * attempt, ending only on success, on any other JmsException, or when reconnect throws.
   */
  public void sendReply(Message inJmsMessage, Transaction inTransaction) throws InterruptedException, JmsException {
    while (true) {
      try {
        maybeSendReply(inJmsMessage, inTransaction);
        return;
      }
      catch (JmsConnectionLostException clEx) {
        if (LOG.isDebugEnabled()) {
          LOG.log(LogCode.DBG_DEBUG, clEx.getMessage());
        }
        mJmsConnection.reconnect();
      }
    }
  }

  private synchronized void maybeSendReply(Message inRequestJmsMessage, Transaction inTransaction)
      throws JmsConnectionLostException, JmsException {

    assert mReplyJmsMessageBuilder != null;

    // Sending needs a request session and, if a fixed reply destination is configured, all three
    // reply objects; otherwise the connection counts as lost and sendReply reconnects.
    if ((mSession != null) &&
        (mReplyDestinationName == null || (mReplySession != null && mReplyDestination != null && mReplyMessageProducer != null))) {
      // in transacted mode the request is committed only after the reply has been sent
      try {
        Destination replyDestination = mReplyDestination;
        // Without a configured destination the request's JMSReplyTo is used; if that is null too,
        // nothing is sent and nothing is committed here.
        if (replyDestination == null) {
          replyDestination = inRequestJmsMessage.getJMSReplyTo();
        }
        if (replyDestination == null) {
          return; // there is no destination to send the reply message to
        }

        // Created lazily when replies go to JMSReplyTo and kept in the field for later replies and
        // commits.
        if (mReplySession == null) {
          mReplySession = mJmsConnection.createSession(mIsTrxMode);
        }

        // reuse or create producer
        MessageProducer messageProducer = mReplyMessageProducer;
        // A producer made per reply, because each request may name a different JMSReplyTo.
        if (messageProducer == null) {
          messageProducer = mJmsConnection.createProducer(mReplySession, replyDestination);
        }

        Message replyJmsMessage = mReplyJmsMessageBuilder.createJmsMessage(
            mJmsConnection, mReplySession, messageProducer, inTransaction);
        // Links the reply to its request: the correlation ID is the request's message ID.
        replyJmsMessage.setJMSCorrelationID(inRequestJmsMessage.getJMSMessageID());
        // With producer properties the producer's own delivery mode, priority and time to live
        // apply; otherwise the builder's headers are used, with expiration turned back into a time
        // to live, e.g. an expiration 2000 ms ahead sends with a time to live of about 2000.
        if (mUseProducerProperties) {
          messageProducer.send(replyJmsMessage);
        }
        else {
          messageProducer.send(replyJmsMessage,
              replyJmsMessage.getJMSDeliveryMode(),
              replyJmsMessage.getJMSPriority(),
              JmsMessageHeaderProperty.getTimeToLive(replyJmsMessage.getJMSExpiration()));
        }
        if (mIsTrxMode) {
          mSession.commit();
          mReplySession.commit();
        }
        // close producer only if it was created for this reply
        if (mReplyMessageProducer == null) {
          messageProducer.close();
        }
      }
      catch (InvalidDestinationException idEx) {
        throw new JmsException("could not send reply", idEx);
      }
      catch (JMSException jEx) {
        if (LOG.isDebugEnabled()) {
          LOG.log(LogCode.DBG_DEBUG,
              "JmsMessageListener: exception during sending reply: " + JmsException.format(jEx));
        }
        // Any other JMSException is treated as a lost connection so that sendReply reconnects and
        // retries.
        throw new JmsConnectionLostException("connection lost during sending reply", jEx);
      }
    }
    else {
      throw new JmsConnectionLostException("connection lost before sending reply");
    }
  }

  // synchronized because interacts with other methods that might be running in other threads
  private synchronized void initialize() throws JmsException {
    // The consumer needs the session, and the connection is started only after the listener and
    // reply producer are in place.
    mSession = mJmsConnection.createSession(mIsTrxMode);
    mMessageConsumer = mJmsConnection.createConsumer(mSession, mDestinationBindingName);
    try {
      mMessageConsumer.setMessageListener(mMessageListener);
    }
    catch (JMSException jEx) {
      throw new JmsException("could not set message listener", jEx);
    }
    if (mReplyDestinationName != null) {
      mReplySession = mJmsConnection.createSession(mIsTrxMode);
      mReplyDestination = mJmsConnection.getDestination(mReplyDestinationName);
      mReplyMessageProducer = mJmsConnection.createProducer(mReplySession, mReplyDestination);
    }
    mJmsConnection.start();
  }
}
