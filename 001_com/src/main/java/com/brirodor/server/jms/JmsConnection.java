package com.brirodor.server.jms;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * JmsConnection class provides a single JMS connection to an underlying JMS provider. It is built from a
 * {@link JmsConnectionConfiguration} and a {@link JmsFactory}, and is shared via the {@link JmsConnectionPool},
 * where it is identified by the connection name of its configuration.
 * <p>
 * Besides the connection itself, JmsConnection gives access to sessions, producers, consumers and
 * destinations created through its {@link JmsFactory}.
 * </p>
 * <p>
 * {@link JmsConnection} implements {@link ExceptionListener}. When the JMS provider reports a broken
 * connection, {@link #onException(JMSException)} starts an asynchronous reconnect if reconnect is enabled.
 * Clients may call {@link #reconnect()} to wait synchronously for the outcome. Registered
 * {@link JmsReconnectListener}s are notified when a reconnect starts and whether it succeeded.
 * </p>
 */
public class JmsConnection implements ExceptionListener {

	private static final Logger LOG = Logger.getLogger(JmsConnection.class);

	private final JmsConnectionConfiguration mCfg;
	private final JmsFactory mFactory;

	private final Context mInitialContext;
	private final ConnectionFactory mConnectionFactory;
	private Connection mConnection;
	/**
	 * Volatile because close() and reconnect() read it on threads other than the one that assigns
	 * it in reconnectAsynch().
	 */
	private volatile Thread mReconnectThread = null;
	private final Object mReconnectingLock = new Object();
	/**
	 * True from the start of a reconnect until ReconnectThread's finally block; only one reconnect
	 * thread runs at a time.
	 */
	private final AtomicBoolean mReconnecting = new AtomicBoolean();
	/**
	 * Set from configuration, then cleared by close() or when every reconnect attempt has failed;
	 * once cleared, reconnect() throws and onException() only logs.
	 */
	private final AtomicBoolean mIsReconnectEnabled = new AtomicBoolean();
	private final Set<JmsReconnectListener> mReconnectListeners = 
		new CopyOnWriteArraySet<JmsReconnectListener>();

	protected JmsConnection(JmsConnectionConfiguration cfg, JmsFactory factory) throws JmsException {
	    mCfg = cfg;
	    mFactory = factory;

		mIsReconnectEnabled.set(mCfg.isReconnectEnabled());

	
		// Created outside the try, so a failure here leaves nothing to close; a failure in the
		// factory or in connect() closes the context before the exception is rethrown.
		mInitialContext = mFactory.createContext(mCfg);
		try {
			mConnectionFactory = 
				mFactory.createConnectionFactory(mCfg, mInitialContext);

			// Registers this object as exception listener but does not start the connection;
			// start() must still be called.
			connect();

		} catch (JmsException e) {
			// close initial context.
			try {
				mInitialContext.close();
			} catch (NamingException nex) {
				LOG.log(LogCode.DBG_ERROR, "JmsConnection [" + mCfg.getName() + "]: could not close initial context because of: " + nex);
			}
			throw e;
		}
	}

    private Connection createConnection() throws JmsException {
		return mFactory.createConnection(mConnectionFactory, mCfg.getUser(), mCfg.getPassword());
	}

	Session createSession(boolean transacted) throws JmsException {
		return mFactory.createSession(mConnection, transacted);
	}

	MessageProducer createProducer(Session session, Destination destination) throws JmsException {
		return mFactory.createProducer(mInitialContext, session, destination);
	}

	MessageConsumer createConsumer(Session session, String destName) throws JmsException {
		return mFactory.createConsumer(mInitialContext, session, destName);
	}
    
	MessageConsumer createReplyConsumer(Session session, Destination destination, String selector) throws JmsException {
        return mFactory.createReplyConsumer(mInitialContext, session, destination, selector);
    }

	public Destination getDestination(String destinationName) throws JmsException {
	   
        return mFactory.getDestination(mInitialContext, destinationName);
	}
    
    Destination getReplyDestination(Session session, String destinationName) throws JmsException  {
        
        return mFactory.getReplyDestination(mInitialContext, session, destinationName);
    }

	/**
	 * Executed asynchronously from the JMS provider when the connection is broken.
	 * Starts a reconnect if reconnect is enabled, otherwise logs the error.
	 */
	@Override
	public void onException(JMSException jex) {
		if (mIsReconnectEnabled.get())
			reconnectAsynch();
		else
			LOG.log(LogCode.SRV_1261, mCfg.getName(), jex);
	}

	/**
	 * Registers a reconnect listener.
	 */
	void registerReconnectListener(JmsReconnectListener listener) {
		mReconnectListeners.add(listener);
	}

	/**
	 * Deregisters a reconnect listener.
	 */
	void deregisterReconnectListener(JmsReconnectListener listener) {
		mReconnectListeners.remove(listener);
	}

	/**
	 * Starts the connection.
	 * @throws JmsException if the connection could not be started
	 */
	void start() throws JmsException {
		try {
			mConnection.start();
		} catch (JMSException jex) {
			throw new JmsException("could not start connection", jex);
		}
	}

	void close() {
		boolean debugEnabled = LOG.isDebugEnabled();

		// Cleared first so a running ReconnectThread stops at its next check and onException()
		// starts no new one.
		mIsReconnectEnabled.set(false);
		if (mReconnectThread != null) {
			mReconnectThread.interrupt();
			try {
				// Waits for the thread, including its final listener notification, before the
				// connection and context are closed beneath it.
				mReconnectThread.join();
			} catch (InterruptedException iex) {
				if (debugEnabled) {
					LOG.log(LogCode.DBG_DEBUG, "JmsConnection [" + mCfg.getName() + "]: interrupted on reconnect thread interrupt");
				}
			}
		}
		try {
			mConnection.close();
		} catch (JMSException jex) {
			if (debugEnabled) {
				LOG.log(LogCode.DBG_DEBUG, "JmsConnection [" + mCfg.getName() + "]: failed to close connection", jex);
			}
		}

		try {
			mInitialContext.close();
		} catch (NamingException nex) {
			if (debugEnabled) {
				LOG.log(LogCode.DBG_DEBUG, "JmsConnection [" + mCfg.getName() + "]: failed to close initial context because of: " + nex);
			}
		}
	}

	/**
	 * Reconnects to the server. Method is intended to be called by clients from their 
	 * connection lost reconnect scenario.
	 */
	void reconnect() throws InterruptedException, JmsException {
		if (!mIsReconnectEnabled.get()) {
			LOG.log(LogCode.SRV_1267, mCfg.getName());
			throw new JmsConnectionLostException("connection lost while reconnect is disabled");
		}

		// Starts a reconnect, or joins the one already running.
		reconnectAsynch();
		// Clears the caller's interrupt flag; a pending interrupt is reported before blocking in
		// join().
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		mReconnectThread.join();

		// ReconnectThread clears the flag when all attempts failed, so a cleared flag after join()
		// means the reconnect failed or close() ran.
		if (!mIsReconnectEnabled.get())
			throw new JmsException("reconnect failed");
	}

	/**
	 * Starts asynchronous reconnection if reconnection is not already in progress.
	 */
	private void reconnectAsynch() {
		// The lock makes the check-and-set of mReconnecting atomic, so concurrent onException()
		// and reconnect() calls start only one thread.
		synchronized (mReconnectingLock) {
			if (!mReconnecting.get()) {
				mReconnecting.set(true);

				try {
					// The broken connection is closed before a new one is created; errors are
					// ignored because it is already presumed lost.
					mConnection.close();
				} catch (JMSException jex) {
					// do not bother with the exception at this stage
				}

				mReconnectThread = new ReconnectThread();
				mReconnectThread.start();
			}
		}
	}

	private void connect() throws JmsException {
		try {
			mConnection = createConnection();

			// Listening to the JMS connection.
			// Once we get an event about the broken connection, we try to reconnect.
			mConnection.setExceptionListener(JmsConnection.this);
		}
		catch (JMSException jex) {
			try {
				mConnection.close();
			} catch (JMSException cex) {
				// the connection is unusable anyway
			}
			throw new JmsException("could not create connection", jex);
		}
	}

	/**
	 * Tries to reconnect up to the configured number of attempts (0 means unlimited),
	 * then notifies the listeners of the outcome.
	 */
	private class ReconnectThread extends Thread {
		ReconnectThread() {
			super("JmsConnection [" + mCfg.getName() + "]-Reconnect");
		}

		@Override
		public void run() {
			boolean reconnected = false;
			try {
				if (mIsReconnectEnabled.get()) {
					LOG.log(LogCode.SRV_1262, mCfg.getName());

					// Listeners first get false to mark that a reconnect has begun.
					for (JmsReconnectListener listener : mReconnectListeners) {
						try {
							listener.onReconnect(false);
						} catch (JmsException jex) {
							LOG.log(LogCode.SRV_1265, mCfg.getName(), jex.getMessage());
						}
					}

					// A configured attempt count of 0 retries until success, interrupt or disable.
					// With 3 attempts and a 5 s interval: one try at once, then two more, each
					// after a 5 s sleep.
					for (int i = 0; (i < mCfg.getReconnectAttempts()) || (mCfg.getReconnectAttempts() == 0); i++) {
						if (i > 0) {
							LOG.log(LogCode.SRV_1268, mCfg.getName(), mCfg.getReconnectInterval(), (mCfg.getReconnectAttempts() > 0) ? "(" + i + " attempts of " + mCfg.getReconnectAttempts() + " done)" : "");
							Thread.sleep(mCfg.getReconnectInterval() * 1000L);
						}
						// Checked before every attempt so close() ends the loop even between
						// sleeps; the sleep itself throws when interrupted.
						if (interrupted() || !mIsReconnectEnabled.get())
							throw new InterruptedException();	// break immediately!!!
						try {
							connect();
							reconnected = true;
							LOG.log(LogCode.SRV_1263, mCfg.getName());
							break;
						} catch (JmsException jex) {
							LOG.log(LogCode.SRV_1269, mCfg.getName(), jex.getMessage());
						}
					}
					if (!reconnected) {
						mIsReconnectEnabled.set(false);
						LOG.log(LogCode.SRV_1264, mCfg.getName(), mCfg.getReconnectAttempts());
					}
				}
			} catch (InterruptedException iex) {
				LOG.log(LogCode.DBG_WARN, "JmsConnection [" + mCfg.getName() + "]: interrupted while reconnecting");
			} finally {
				// Cleared before listeners are notified, so a new error during notification can
				// start another reconnect.
				mReconnecting.set(false);

				if (LOG.isDebugEnabled())
					LOG.log(LogCode.DBG_DEBUG, "JmsConnection [" + mCfg.getName() + "]: sending reconnect " + (reconnected ? "success" : "failure") + " message to " + mReconnectListeners.size() + " listeners");

				// Listeners always get the outcome, also after interrupt or disable, in which case
				// reconnected is false.
				try {
					for (JmsReconnectListener listener : mReconnectListeners) {
						try {
							listener.onReconnect(reconnected);
						} catch (JmsException jex) {
							LOG.log(LogCode.SRV_1265, mCfg.getName(), jex.getMessage());
						}
					}
				} catch (InterruptedException iex) {
					LOG.log(LogCode.DBG_WARN, "JmsConnection [" + mCfg.getName() + "]: interrupted while notifying listeners");
				}
			}
		}
	}
}
