/*
 * Sends transactions as JMS messages over a pooled connection, in one of two modes fixed by
 * whether a reply destination is configured. Without one, callers hand transactions to put(), a
 * bounded queue feeds a single sender thread started by start(), and terminate() interrupts that
 * thread, which drains the queue before closing its session. With one, callers call
 * sendAndReceive() on their own thread and wait for the matching reply. The session, producer and
 * destinations are shared with the connection's reconnect callback and are read and replaced under
 * one reentrant lock during sends, receives and reconnects, so a reconnect never swaps them in the
 * middle of either.
 */
package com.brirodor.server.jms;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class JmsMessageSender implements Runnable, JmsReconnectListener {

  private static final Logger LOG = Logger.getLogger(JmsMessageSender.class);

  /**
   * Capacity of the send queue. It defaults to 1, so put() blocks as soon as one transaction is
   * already waiting for the sender thread.
   */
  private static final String CFG_MESSAGE_QUEUE_SIZE = "MessageQueueSize";
  /**
   * Reply wait in seconds. The constructor multiplies it by 1000, so 30 becomes 30000 ms, and 0
   * lets the factory pick a timeout per destination and request message.
   */
  private static final String CFG_REPLY_TIMEOUT = "ReplyTimeout";

  private final JmsFactory mFactory;

  private final JmsConnection mJmsConnection;

  private final String mDestinationBindingName;
  private final String mReplyDestinationName;

  private final JmsMessageBuilder mJmsMessageBuilder;
  private final JmsMessageReader mReplyJmsMessageReader;

  private final long mReplyTimeout; // ms
  private final boolean mIsTrxMode;
  /**
   * When true the producer's own delivery settings are used; otherwise each send passes the
   * message's delivery mode, priority and a time to live derived from its expiration.
   */
  private final boolean mUseProducerProperties;

  private final String mLogPrefix;

  /**
   * Keeps onReconnect() from replacing the session, producer and destinations while a send or
   * receive is using them. It must be reentrant because sendAndReceive() holds it while calling
   * methods that lock it again.
   */
  private final Lock mLock = new ReentrantLock();

  private final LinkedBlockingQueue<Transaction> mMessageQueue;
  private final Thread mThread;

  /**
   * Cleared by the sender thread when it stops, after which put() refuses new transactions;
   * volatile because put() runs on other threads.
   */
  private volatile boolean mIsRunning = true;
  /**
   * Volatile because terminate(), the cleanup in run() and releaseResources() read these fields
   * without holding the lock. Null after onReconnect(false), which tells the send and receive
   * paths that the connection is lost.
   */
  private volatile Session mSession;
  private volatile MessageProducer mMessageProducer;
  private volatile Destination mDestination;
  private volatile Destination mReplyDestination;

  public JmsMessageSender(final Configuration configuration, final String logPrefix, final JmsFactory factory, final JmsMessageBuilder jmsMessageBuilder, final JmsMessageReader replyJmsMessageReader) throws ConfigurationException, JmsException, InterruptedException {
    mFactory = factory;
    mLogPrefix = logPrefix;
    mJmsMessageBuilder = jmsMessageBuilder;
    mReplyJmsMessageReader = replyJmsMessageReader;
    final JmsConnectionConfiguration jmsConnectionConfiguration = mFactory.createJmsConnectionConfiguration(configuration);
    mJmsConnection = JmsConnectionPool.getConnection(jmsConnectionConfiguration, mFactory);
    mJmsConnection.registerReconnectListener(this);

    mDestinationBindingName = mFactory.getOutputDestinationName(configuration);
    mReplyDestinationName = mFactory.getReplyDestinationName(configuration, false);
    assert mReplyDestinationName != null && mReplyJmsMessageReader != null || mReplyDestinationName == null && mReplyJmsMessageReader == null;

    mReplyTimeout = configuration.getValue(CFG_REPLY_TIMEOUT, 0) * 1000; // 0: get from destination or message
    if (mReplyTimeout < 0) {
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_REPLY_TIMEOUT) + ": " + mReplyTimeout);
    }
    mIsTrxMode = mFactory.getTrxMode(configuration, false);
    mUseProducerProperties = mFactory.useProducerProperties(configuration);

    final int messageQueueSize = configuration.getValue(CFG_MESSAGE_QUEUE_SIZE, 1);
    if (messageQueueSize <= 0) {
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_MESSAGE_QUEUE_SIZE) + ": " + messageQueueSize);
    }
    // Only senders without a reply destination get a queue and a thread, so start() does nothing
    // in reply mode and terminate() only releases the session and the listener.
    mMessageQueue = mReplyDestinationName != null ? null : new LinkedBlockingQueue<>(messageQueueSize);
    mThread = mReplyDestinationName != null ? null : new Thread(this, "JmsMessageSender [" + mDestinationBindingName + "@" + jmsConnectionConfiguration.getName() + "]");

    // The empty message is discarded; creating it checks that the new session and the message
    // builder work before the object is handed out. On failure the listener is deregistered and
    // the producer and session closed, since no caller will hold a reference to call terminate().
    try {
      createProducer();
      createEmptyJmsMessage();
    } catch (final Exception e) {
      releaseResources();
      throw e;
    }
  }

  /**
   * Has no effect in reply mode. In queue mode nothing accepted by put() is sent until this thread
   * runs.
   */
  public void start() {
    if (mThread != null) {
      mThread.start();
    }
  }

  /**
   * In queue mode the sender thread owns cleanup, so this only stops and joins it; in reply mode
   * the resources are released here directly.
   */
  public void terminate() {
    if (mThread != null) {
      if (LOG.isDebugEnabled()) {
        LOG.log(mLogPrefix, LogCode.DBG_DEBUG, "terminating message sender...");
      }

      // Holding the lock, acquired within 10 seconds, means no send is in progress at the moment
      // of the interrupt. If the wait times out, the thread is interrupted regardless.
      boolean isLockAquired = false;
      try {
        isLockAquired = mLock.tryLock(10, TimeUnit.SECONDS); // wait before interrupt the thread
        mThread.interrupt(); // the thread can be interrupted only in lock-free areas
      } catch (final InterruptedException ie) {
        mThread.interrupt();
      } finally {
        if (isLockAquired) {
          mLock.unlock();
        }
      }

      try {
        // The thread's finally block closes the session and producer and deregisters the listener,
        // so those are released once join returns.
        mThread.join();
      } catch (final InterruptedException ie) {
        LOG.log(mLogPrefix, LogCode.DBG_ERROR, "termination of message sender interrupted");
      }
    } else {
      releaseResources();
    }
  }

  @Override
  public void onReconnect(final boolean reconnect) throws JmsException, InterruptedException {
    mLock.lockInterruptibly();
    try {
      if (reconnect) {
        createProducer();
      } else {
        mSession = null;
        mMessageProducer = null;
        mDestination = null;
        mReplyDestination = null;
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Throws JmsConnectionLostException while the session is null, for example between
   * onReconnect(false) and a successful onReconnect(true).
   */
  public Message createEmptyJmsMessage() throws JmsConnectionLostException, JmsException, InterruptedException {
    mLock.lockInterruptibly();
    try {
      if (mSession == null) {
        throw new JmsConnectionLostException("connection lost before creating message");
      }
      return mJmsMessageBuilder.createEmptyJmsMessage(mJmsConnection, mSession);
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Used in reply mode on the caller's thread. The send is retried after each reconnect until it
   * succeeds, but the reply wait is not, because the request has already gone out. Setting the
   * transaction property NoResponse to Boolean.TRUE skips the wait.
   */
  public void sendAndReceive(final Transaction transaction) throws InterruptedException, JmsException {
    // send the message
    Message message = null;
    Destination replyDestination = null; // store reply destination to check if it has changed while waiting for receiving the reply
    while (message == null) { // retry on connection loss
      try {
        mLock.lockInterruptibly();
        try {
          message = createAndSendJmsMessage(transaction);
          // Read under the same lock as the send, so it is the destination that the JMSReplyTo
          // header was set to.
          replyDestination = mReplyDestination;
        } finally {
          mLock.unlock();
        }
      } catch (final JmsConnectionLostException jcle) {
        LOG.log(mLogPrefix, LogCode.DBG_ERROR, jcle.getMessage());
        mJmsConnection.reconnect();
      }
    }

    if (!Boolean.TRUE.equals(transaction.getProperty("NoResponse"))) {
      // receive and read the response message
      try { // do not retry on connection loss
        mLock.lockInterruptibly();
        try {
          // Identity comparison: a reconnect between the two locked sections creates a new reply
          // destination, which would not match the JMSReplyTo header of the request already sent.
          if (mReplyDestination != replyDestination) {
            throw new JmsException("connection reset between sending message and receiving reply");
          }
          receiveAndReadReply(message, transaction);
        } finally {
          mLock.unlock();
        }
      } catch (final JmsConnectionLostException jcle) {
        LOG.log(mLogPrefix, LogCode.DBG_ERROR, jcle.getMessage());
        // Reconnects so the next call has a working session, then rethrows so the caller learns
        // this transaction got no reply.
        mJmsConnection.reconnect();
        throw jcle;
      }
    }
  }

  /**
   * Queue mode only. Blocks while the queue is full, which holds callers to the sender thread's
   * pace, and fails once the thread has stopped.
   */
  public void put(final Transaction transaction) throws JmsException, InterruptedException {
    if (!mIsRunning) {
      throw new JmsException("not running");
    }
    mMessageQueue.put(transaction);
  }

  @Override
  public void run() {
    Transaction transaction = null;
    try {
      try {
        while (true) {
          transaction = mMessageQueue.take();

          while (transaction != null) { // retry on connection loss
            try {
              createAndSendJmsMessage(transaction);
              transaction = null;
            } catch (final JmsConnectionLostException jcle) {
              LOG.log(mLogPrefix, LogCode.DBG_ERROR, jcle.getMessage());
              mJmsConnection.reconnect();
            } catch (final JmsException jme) {
              LOG.log(mLogPrefix, 0, LogLevel.ERROR, null, LogCode.SRV_2000, jme.getMessage());
              transaction = null;
            }
          }
        }
      } catch (final InterruptedException ie) {
        // The interrupt comes from terminate(). Catching it clears the thread's interrupt status,
        // so the draining sends below can take the lock again, and put() starts refusing work
        // before the queue is counted.
        mIsRunning = false;
        // Counts a transaction that was taken from the queue but not yet sent when the interrupt
        // arrived.
        final int messageQueueSize = mMessageQueue.size() + (transaction == null ? 0 : 1);
        int n = 0;

        if (LOG.isDebugEnabled()) {
          LOG.log(mLogPrefix, LogCode.DBG_DEBUG, "shutting down message sender, message queue contains " + messageQueueSize + " messages");
        }

        if (messageQueueSize > 0) {
          // One progress line per tenth. With 25 messages the divisor is 2, so lines are logged at
          // n = 0, 2, ..., 18 for 0% to 90%, and n = 20 is skipped by the n / divisor < 10 check.
          // Below 10 messages the divisor is 0 and no progress is logged.
          final int divisor = messageQueueSize / 10; // count indicators

          if (transaction == null) { // take the first queued message
            transaction = mMessageQueue.poll();
          }

          // No retry here: a lost connection or any other JmsException ends the drain, and the
          // outer catch reports the rest as lost.
          while (n < messageQueueSize) {
            createAndSendJmsMessage(transaction);
            if (divisor > 0 && n % divisor == 0 && n / divisor < 10 && LOG.isDebugEnabled()) {
              LOG.log(mLogPrefix, LogCode.DBG_DEBUG, "shutting down message sender: " + n / divisor + "0% of " + messageQueueSize + " messages done");
            }
            // The final poll may return null; the loop ends on the count, not on the poll result.
            transaction = mMessageQueue.poll();
            n++;
          }
        }
      }
    } catch (final JmsException e) {
      LOG.log(mLogPrefix, LogCode.DBG_ERROR, "message sender terminated by error, " + (mMessageQueue.size() + (transaction == null ? 0 : 1)) + " messages are lost: " + e.getMessage());
    } catch (final InterruptedException ie) {
      LOG.log(mLogPrefix, LogCode.DBG_DEBUG, "message sender terminated by interrupt, " + (mMessageQueue.size() + (transaction == null ? 0 : 1)) + " messages are lost: " + ie.getMessage());
    } finally {
      // Runs on every exit of the thread. Transactions not sent by now are discarded, and the
      // session and producer are closed here rather than in terminate().
      mIsRunning = false;
      mMessageQueue.clear();

      if (mSession != null) {
        try {
          mSession.close();
        } catch (final JMSException jme) {
          LOG.log(mLogPrefix, LogCode.DBG_DEBUG, "message sender failed to close session because of: " + JmsException.format(jme));
        }
      }

      if (mMessageProducer != null) {
        try {
          mMessageProducer.close();
        } catch (final JMSException jme) {
          LOG.log(mLogPrefix, LogCode.DBG_DEBUG, "message sender failed to close message producer because of: " + JmsException.format(jme));
        }
      }

      mJmsConnection.deregisterReconnectListener(this);
      LOG.log(mLogPrefix, LogCode.DBG_DEBUG, "message sender finished");
    }
  }

  /**
   * Leaves to the message builder the decision whether this transaction is to be sent.
   */
  public boolean doSend(final Transaction transaction) {
    return mJmsMessageBuilder.doCreateJmsMessage(transaction);
  }

  /**
   * Both sendAndReceive() and the sender thread come here. A null session or producer means the
   * connection is down. Any JMSException from sending or committing is also reported as connection
   * loss, which the callers answer with a reconnect and a retry of the whole build and send.
   */
  private Message createAndSendJmsMessage(final Transaction transaction) throws JmsConnectionLostException, JmsException, InterruptedException {
    mLock.lockInterruptibly();
    try {
      if (mSession == null || mMessageProducer == null) {
        throw new JmsConnectionLostException("connection lost before send");
      }
      final Message jmsMessage = mJmsMessageBuilder.createJmsMessage(mJmsConnection, mSession, mMessageProducer, transaction);

      if (mReplyDestination != null) {
        try {
          jmsMessage.setJMSReplyTo(mReplyDestination);
        } catch (final JMSException e) {
          throw new JmsException("could not set JMSReplyTo property", e);
        }
      }

      try {
        if (mUseProducerProperties) {
          mMessageProducer.send(jmsMessage);
        } else {
          mMessageProducer.send(jmsMessage, jmsMessage.getJMSDeliveryMode(), jmsMessage.getJMSPriority(), JmsMessageHeaderProperty.getTimeToLive(jmsMessage.getJMSExpiration()));
        }

        // commit the message to the destination
        if (mIsTrxMode) {
          mSession.commit();
        }
        if (LOG.isTraceEnabled()) {
          LOG.log(mLogPrefix, LogCode.DBG_TRACE, "sent message: " + jmsMessage);
        }
      } catch (final JMSException e) {
        throw new JmsConnectionLostException("connection lost during send", e);
      }

      return jmsMessage;
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Holds the lock for the whole wait, so a reconnect blocks until the reply arrives or the
   * timeout ends. A consumer is created per request from the request's JMS message ID.
   */
  private void receiveAndReadReply(final Message jmsRequestMessage, final Transaction transaction) throws JmsConnectionLostException, JmsException, InterruptedException {
    mLock.lockInterruptibly();
    try {
      if (mSession == null || mMessageProducer == null || mDestination == null || mReplyDestination == null) {
        throw new JmsConnectionLostException("connection lost before receiving reply");
      }

      Message jmsMessage;
      long timeout = mReplyTimeout;
      {
        MessageConsumer messageConsumer = null; // closed in finally
        try {
          messageConsumer = mJmsConnection.createReplyConsumer(mSession, mReplyDestination, jmsRequestMessage.getJMSMessageID());
          // With no configured timeout the factory derives one from the destination and the
          // request. Under the JMS API receive(0) waits without limit, which is why the error text
          // below leaves out the timeout in that case.
          if (timeout == 0) {
            timeout = mFactory.getTimeout(mDestination, jmsRequestMessage);
          }
          jmsMessage = messageConsumer.receive(timeout);

          if (mIsTrxMode) {
            mSession.commit(); // commit the consumed reply
          }
        } catch (final JMSException e) {
          throw new JmsConnectionLostException("could not receive reply", e);
        } catch (final JmsException jme) {
          // A JmsException from the connection or from the factory's timeout lookup is also
          // treated as connection loss.
          throw new JmsConnectionLostException("could not receive reply" + jme.getMessage());
        } finally {
          // close the reply consumer
          if (messageConsumer != null) {
            try {
              messageConsumer.close();
            } catch (final JMSException e) {
              if (LOG.isDebugEnabled()) {
                LOG.log(mLogPrefix, LogCode.DBG_DEBUG, "could not close reply message consumer because of: " + JmsException.format(e));
              }
            }
          }
        }
      }

      // receive() returns null when the timeout expires without a message.
      if (jmsMessage == null) {
        throw new JmsException(timeout == 0 ? "could not receive any reply message" : "could not receive any reply message within the given timeout (" + timeout + " ms)");
      }

      if (LOG.isTraceEnabled()) {
        LOG.log(mLogPrefix, LogCode.DBG_TRACE, "received message: " + jmsMessage);
      }
      mReplyJmsMessageReader.readJmsMessage(jmsMessage, transaction);
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Called from the constructor and from onReconnect(true). It replaces the session, producer and
   * both destinations, and the reply destination is looked up through the new session.
   */
  private void createProducer() throws JmsException {
    mSession = mJmsConnection.createSession(mIsTrxMode);
    mDestination = mJmsConnection.getDestination(mDestinationBindingName);
    mMessageProducer = mJmsConnection.createProducer(mSession, mDestination);
    mReplyDestination = mReplyDestinationName == null ? null : mJmsConnection.getReplyDestination(mSession, mReplyDestinationName);
    if (mReplyDestination != null) { // required to receive replies
      mJmsConnection.start();
    }
  }

  /**
   * Used when construction fails and by terminate() in reply mode; the producer is closed before
   * its session.
   */
  private void releaseResources() {
    mJmsConnection.deregisterReconnectListener(this);
    if (mMessageProducer != null) {
      try {
        mMessageProducer.close();
      } catch (final JMSException jme) {
        LOG.log(mLogPrefix, LogCode.DBG_DEBUG, "message sender failed to close message producer because of: " + JmsException.format(jme));
      }
    }
    if (mSession != null) {
      try {
        mSession.close();
      } catch (final JMSException jme) {
        LOG.log(mLogPrefix, LogCode.DBG_DEBUG, "message sender failed to close session because of: " + JmsException.format(jme));
      }
    }
  }
}
