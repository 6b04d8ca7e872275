package com.brirodor.server.service;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.jms.JmsException;
import com.brirodor.server.jms.JmsFactory;
import com.brirodor.server.jms.JmsFactoryPool;
import com.brirodor.server.jms.JmsMessageBuilder;
import com.brirodor.server.jms.JmsMessageListener;
import com.brirodor.server.jms.JmsMessageReader;
import com.brirodor.server.jms.impl.JmsFactoryImpl;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.project.ServerProject;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.project.ServerProjectPoolEvent;
import com.brirodor.server.project.ServerProjectPoolEventListener;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.Service;
import com.brirodor.server.service.core.ServiceException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;

/** service to process incoming JMS messages */
public class JmsService implements Service, Runnable, MessageListener, ServerProjectPoolEventListener {

	//--------------------------------------------------------------------------

	/** log */
	private static final Logger LOG = Logger.getLogger(JmsService.class);

	//--------------------------------------------------------------------------

	/** service parameter: send a reply after storing the variables */
	private static final String CFG_SEND_REPLY 			= "SendReply";

	/** service parameter: thread priority */
	private static final String CFG_THREAD_PRIORITY = "ThreadPriority";

	/** service parameter: if <code>true</code> the variables of the replies are sorted */
	private static final String CFG_SORTED_VARIABLES = "SortedVariables";

	//--------------------------------------------------------------------------

	/** service parameter default value: thread priority */
	private static final int DEF_THREAD_PRIORITY = 5;

	//--------------------------------------------------------------------------

	/** timeout to wait for terminating/interrupt of the service's active thread */
	private static final long TERMINATE_TIMEOUT_MILLIS = 10000L;

	/** timeout to call messageQueue.poll to give a reset chance */
	private static final long POLL_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(2);

	//--------------------------------------------------------------------------

	/** JMS message listener: waits for new incoming JMS messages */
	private final JmsMessageListener mJmsMessageListener;

	/** JMS message processor: reads JMS messages, stores variables, sends a reply and commit the session (if required) */
	private final Component<Message, ?, ?> mJmsMessageProcessor;

	/** the configured server projects */
	private final Set<String> mServerProjects;

	/** the thread priority */
	private final int mThreadPriority;

	/** the service name */
	private final String mName;

	/** the full name used for e.g. logging */
	private final String mInfo;

	//--------------------------------------------------------------------------

	/** the active thread */
	private Thread mProcessingThread;

	/** is <code>true</code>, if the service is started */
	private boolean mIsStarted = false;

	/** is <code>true</code>, if the service is manual able, otherwise <code>false</code> */
	private final boolean mIsManual;

	//--------------------------------------------------------------------------

	/** queue to exchange JMS messages between the JMS listener and this thread */
	private final LinkedBlockingQueue<Message> mMessageQueue = new LinkedBlockingQueue<>();

	//--------------------------------------------------------------------------

	protected volatile boolean mIsInterrupted = false;

	//--------------------------------------------------------------------------

	/**
	 * Constructor
	 * @param configuration the JMS service configuration
	 * @param projectSelector the selector for the server projects
	 * @throws ConfigurationException if the configuration is invalid
	 * @throws InterruptedException if the current thread has been interrupted
	 */
	public JmsService(Configuration configuration, String projectSelector) throws ConfigurationException, InterruptedException {
		this(configuration, new Transaction2Thread(configuration, new Transaction2Project(configuration, projectSelector)));
	}

	/**
	 * Constructor
	 * @param configuration the JMS service configuration
	 * @throws ConfigurationException if the configuration is invalid
	 * @throws InterruptedException if the current thread has been interrupted
	 */
	public JmsService(Configuration configuration) throws ConfigurationException, InterruptedException {
		this(configuration, new Transaction2Thread(configuration, new Transaction2Project(configuration)));
	}

	/**
	 * Constructor
	 * @param configuration the JMS service configuration
	 * @param component the component chain to process the incoming JMS messages
	 * @throws ConfigurationException if the configuration is invalid
	 * @throws InterruptedException if the current thread has been interrupted
	 */
	public JmsService(Configuration configuration, Component<Transaction, ?, ?> component) throws ConfigurationException, InterruptedException {
		this(configuration, JmsFactoryPool.get(JmsFactoryImpl.class), component);
	}

	/**
	 * Constructor
	 * @param configuration the JMS service configuration
	 * @param jmsFactory the factory to create the required JMS objects
	 * @param component the component chain to process the incoming JMS messages
	 * @throws ConfigurationException if the configuration is invalid
	 * @throws InterruptedException if the current thread has been interrupted
	 */
	protected JmsService(Configuration configuration, JmsFactory jmsFactory, Component<Transaction, ?, ?> component) throws ConfigurationException, InterruptedException {
		mName = configuration.getName();
		mIsManual = configuration.getValue("ManualStartup", false);
		mThreadPriority = configuration.getValue(CFG_THREAD_PRIORITY, DEF_THREAD_PRIORITY);
		// The check happens at configuration time, because Thread.setPriority throws for values
		// outside 1..10 (MIN_PRIORITY..MAX_PRIORITY). The default 5 equals NORM_PRIORITY.
		if (mThreadPriority < Thread.MIN_PRIORITY || mThreadPriority > Thread.MAX_PRIORITY) {
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_THREAD_PRIORITY) + ": " + mThreadPriority);
		}
		mInfo = String.format("%s [%s]", mName, jmsFactory.getInputDestinationName(configuration));

		final JmsMessageReader jmsMessageReader = jmsFactory.createJmsMessageReader(configuration, false);
		jmsMessageReader.setLogPrefix("[" + mName + "] ");

		final boolean sendReply = configuration.getValue(CFG_SEND_REPLY, false);
		// The builder is created only for replies, so the listener receives null when SendReply is
		// false.
		final JmsMessageBuilder jmsMessageBuilder = sendReply ? jmsFactory.createJmsMessageBuilder(configuration, true) : null;
		if (jmsMessageBuilder != null) {
			jmsMessageBuilder.setSortedVariables(configuration.getValue(CFG_SORTED_VARIABLES, false));
			jmsMessageBuilder.setLogPrefix("[" + mName + "] ");
		}

		// Every project name read from the reader configuration must already exist in the pool
		// when the service is built.
		mServerProjects = jmsMessageReader.getProjectNames();
		final ServerProjectPool serverProjectPool = ServerProjectPool.getInstance();
		for (String serverProject : mServerProjects) {
			// every configured server project must exist
			if (!serverProjectPool.exists(serverProject)) {
				throw new ConfigurationException("Server project '" + serverProject + "' not found"); 
			}
		}
		// With no project names from the reader, the component chain must accept a static project.
		// A refusal is reported as a configuration error.
		if (mServerProjects.isEmpty()) {
			// no configured server project: the component chain has to accept this
			try {
				component.handleProperty(ComponentProperties.assertStaticProject, Boolean.TRUE);
			} catch (ComponentException e) {
				throw new ConfigurationException("cannot be defined with dynamic server project for this JmsMessageType");
			}
		}

		// create a listener that is linked to the service.onMessage(Message) method
		try {
			mJmsMessageListener = new JmsMessageListener(configuration, jmsFactory, this, jmsMessageBuilder);
		} catch (JmsException e) {
			throw new ConfigurationException(e.getMessage());
		}

		try {
			// The listener is passed in so the processor can start it and send replies through it.
			mJmsMessageProcessor = new JmsMessage2Transaction(configuration, jmsMessageReader, mJmsMessageListener, component);
			if (sendReply) {
				// send JMS replies if required
				mJmsMessageProcessor.handleProperty(ComponentProperties.sendResponseProperty, Boolean.TRUE);
			}
		} catch (ComponentException e) {
			throw new ConfigurationException("could not set property for components: " + e.getMessage());
		}
	}

	public void start() throws ServiceException, InterruptedException {
		try {
			mJmsMessageProcessor.start();
		} catch (ComponentException e) {
			throw new ServiceException(e.getMessage());
		}
		// The processor start has already started the JMS listener, so messages may reach
		// onMessage before the thread runs. The unbounded queue buffers them until then.
		ServerProjectPool.addEventListener(this);
		mProcessingThread = new Thread(this, "Service: " + mName);
		mProcessingThread.setPriority(mThreadPriority);
		mProcessingThread.start();
		// Set only after everything else succeeded. If the processor fails to start, the service
		// is neither registered with the pool nor marked started.
		mIsStarted = true;
	}

	public String getName() {
		return mName;
	}

	@Override
	public String getInfo() {
		return mInfo;
	}

	@Override
	public boolean isStarted() {
		return mIsStarted;
	}

	public boolean isManual() {
		return mIsManual;
	}

	public void terminate() {
	    try {
			// The flag is set first so the run loop stops polling for new messages once its
			// current step ends.
			mIsInterrupted = true;
			mJmsMessageProcessor.interrupt();
			if (mProcessingThread != null) {
			    // Give the thread up to ten seconds to leave the loop on its own and drain the
			    // queue. Then interrupt it to break any blocking call, and wait without a limit
			    // until it has ended.
			    mProcessingThread.join(TERMINATE_TIMEOUT_MILLIS);
			    mProcessingThread.interrupt();
			    mProcessingThread.join();
			}
	    } catch (InterruptedException e) {
	    	throw new RuntimeException(e);
	    } finally {
			// Runs even when the joins are interrupted, so the processor is terminated and the
			// pool listener removed before the RuntimeException propagates.
			mJmsMessageProcessor.terminate();
	    	ServerProjectPool.removeEventListener(this);
	    	mIsStarted = false;
	    }
	}

	/**
	 * Main method of this class
	 */
	@Override
	public void run() {
		// try to get the first message from the queue
	    while (!mIsInterrupted) {
	    	try {
	    		// The timed poll makes the loop recheck mIsInterrupted at least every two seconds
	    		// even when no message arrives. A plain take() would block until a message or a
	    		// thread interrupt.
	    		Message jmsMessage = mMessageQueue.poll(POLL_TIMEOUT_NANOS, TimeUnit.NANOSECONDS);
				if (jmsMessage != null) {
					mJmsMessageProcessor.request(jmsMessage);
				}
			} catch (InterruptedComponentException e) {
				// The loop condition rechecks mIsInterrupted, so the service keeps polling until
				// terminate sets the flag.
				LOG.log(LogCode.SRV_1266, mName, "interrupted");
				// interrupted already checked
			} catch (ComponentException e) {
				// log error and continue
				LOG.log(LogCode.SRV_1266, mName, e.getMessage());
			} catch (InterruptedException e) {
				// retrieving of the polled message has been interrupted, continue with 'mIsInterrupted' check
			} catch (Throwable e) {
				LOG.log(LogCode.SRV_1266, mName, SysTool.getStackTrace(e));
			}
	    }
	    // the service is interrupted -> stop listening to form message queue
	    mJmsMessageListener.terminate();
	    // process all messages that are already in the queue
	    while (!mMessageQueue.isEmpty()) {
	    	try {
				// Only this thread removes messages from the queue, so after isEmpty() returned
				// false this non-blocking poll yields a message and not null.
				mJmsMessageProcessor.request(mMessageQueue.poll());
			} catch (ComponentException e) {
				// log error and continue
				LOG.log(LogCode.SRV_1266, mName, e.getMessage());
			} catch (Throwable e) {
				LOG.log(LogCode.SRV_1266, mName, SysTool.getStackTrace(e));
			}
	    }
	    // the message processor will not receive any more messages -> terminate
		try {
			// Called only after the drain loop, so the processor has seen every message that was
			// already queued before it is finished.
			mJmsMessageProcessor.finish();
		} catch (ComponentException e) {
			// log error and finish
			LOG.log(LogCode.SRV_1266, mName, e.getMessage());
		}
	}

	@Override
	public void onMessage(Message jmsMessage) {
		if (LOG.isTraceEnabled()) {
			LOG.log(LogCode.DBG_TRACE, "[" + mName + "] message received: " + jmsMessage);
		}
		try {
			// The message is queued before commitIfTrxMode is called. If put is interrupted or the
			// commit throws, the failure is only logged and the listener call returns normally.
			mMessageQueue.put(jmsMessage);
			mJmsMessageListener.commitIfTrxMode();
		} catch (InterruptedException e) {
			// interrupted while waiting to enqueue
			LOG.log(LogCode.DBG_WARN, "[" + mName + "] receiving messages was interrupted: " + jmsMessage);
		} catch (JmsException e) {
			LOG.log(LogCode.DBG_ERROR, "[" + mName + "] " + e.getMessage());
		}
	}

	/**
	 * Event handler
	 * @param e the event to handle
	 * @param serverProjects the server projects
	 * @see ServerProjectPoolEventListener
	 */
	@Override
	public void onEvent(ServerProjectPoolEvent e, Map<String, ServerProject> serverProjects) throws EventException {
		switch (e) {
		// Vetoes a pool update that would drop any server project this service reads from. All
		// other events are ignored.
		case BEFORE_UPDATE:
			for (String serverProject : mServerProjects) {
				if (!serverProjects.containsKey(serverProject)) {
					throw new EventException("the server project '" + serverProject + "' is used by [" + mName + "] and cannot be deleted");
				}
			}
			break;
		default:
			break;
		} //switch
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------

	/** adapter component that get JMS messages and send parsed messages to a child component and send a JMS reply if required */
	private static class JmsMessage2Transaction extends AbstractComponent <Message, Transaction> {

		/** transaction property to get the current JMS request message */
		private static final String PROPERTY_JMS_REQUEST_MESSAGE = "PropertyJmsRequestMessage";

		/** JMS message reader: reads JMS message and stores variables */
		private final JmsMessageReader mJmsMessageReader;

		/** JMS message listener: sends replies after processing a message */
		private final JmsMessageListener mJmsMessageListener;

		/** performance counter for the parsing of JMS requests */
		private PerformanceCounter mRequestPerformanceCounter;

		/**
		 * Constructor
		 * @param configuration the JMS service configuration
		 * @param jmsMessageReader the reader to parse the JMS message
		 * @param jmsMessageListener the listener to send JMS replies
		 * @param component the component to forward the transaction
		 * @throws ConfigurationException if the configuration is invalid
		 */
		private JmsMessage2Transaction(Configuration configuration, JmsMessageReader jmsMessageReader, JmsMessageListener jmsMessageListener, Component<Transaction, ?, ?> component) throws ConfigurationException {
			super(configuration, component);
			mJmsMessageReader = jmsMessageReader;
			mJmsMessageListener = jmsMessageListener;

			mRequestPerformanceCounter = createPerformanceCounter("request");
		}

		@Override
		public void start() throws ComponentException, InterruptedException {
			super.start();
			try {
				mJmsMessageListener.start();
			} catch (JmsException e) {
				throw new ComponentException("failed to start JMS listener: " + e.getMessage());
			}
		}

		@Override
		public JmsMessage2Transaction copy() {
			JmsMessage2Transaction copy = (JmsMessage2Transaction) super.copy();
			// Each copy gets its own performance counter instead of sharing the original's.
			copy.mRequestPerformanceCounter = mRequestPerformanceCounter.copy();
			return copy;
		}

		@Override
		public void request(Message request) throws ComponentException {
			if (isTraceEnabled()) {
				log(LogCode.DBG_TRACE, "processing message: " + request);
			}
			// Only reading the JMS message is measured. The counter is stopped before the child
			// processes the transaction.
			mRequestPerformanceCounter.start();
			Transaction transaction = new Transaction();
			try {
				mJmsMessageReader.readJmsMessage(request, transaction);
				if (isTraceEnabled()) {
					log(LogCode.DBG_TRACE, "variables from message: " + new TreeMap<String, Object>(transaction.getValues()));
				}
				// The request message is kept only when replies are sent, because response() needs
				// it as the target of the reply.
				if (mSendResponse) {
					transaction.setProperty(PROPERTY_JMS_REQUEST_MESSAGE, request);
				}
				mRequestPerformanceCounter.stop();
				mChild.request(transaction);
				// Clearing the reference hands ownership to the child. The finally block
				// terminates the transaction only if reading the message or the child request
				// threw.
				transaction = null;
			} catch (JmsException e) {
				throw new ComponentException(e.getMessage());
			} finally {
				if (transaction != null) {
					// terminate transaction only in error cases
					transaction.terminate();
				}
			}
		}

		@Override
		public void response(Transaction responsed) throws ComponentException {
			// A reply is skipped when replies are off, when the transaction carries
			// NoResponse=true, or when the listener declines it.
			if (mSendResponse && !Boolean.TRUE.equals(responsed.getProperty("NoResponse")) && mJmsMessageListener.doReply(responsed)) {
				Message request = (Message) responsed.getProperty(PROPERTY_JMS_REQUEST_MESSAGE);
				try {
					mJmsMessageListener.sendReply(request, responsed);
				} catch (InterruptedException e) {
					// stop immediately if current thread is interrupted
					throw new InterruptedComponentException();
				} catch (JmsException e) {
					throw new ComponentException("could not send jms reply message because of: " + e.getMessage());
				}
			}
			// the transaction is not needed any more after the response
			responsed.terminate();
		}

		@Override
		public void finish() throws ComponentException {
			try {
				super.finish();
			} finally {
				// The counter is logged even if finishing the child chain fails.
				mRequestPerformanceCounter.log();
			}
		}
	} //JmsMessage2Transaction

} //JmsService
