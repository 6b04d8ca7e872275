/*
 * Consumes one Kafka topic through a ZooKeeper-based consumer connector and passes each message to
 * a per-thread copy of a KafkaBytes2Transaction chain that builds transactions from the raw bytes.
 * The constructor reads and checks all configuration, and it loads an optional start-offset file,
 * which it then renames so the file is applied once. start() first applies those offsets in
 * ZooKeeper, then opens one stream per consumer thread and starts the threads. terminate() shuts
 * the connector down, stops all threads in parallel and then terminates the child template.
 * Threads report their end through noLongerTerminatable, which keeps mActiveConsumers in step
 * under the same lock that start uses. onEvent guards the server projects this service depends on.
 */
package com.brirodor.server.service;

import com.elsatra.common.SysTool;
import com.elsatra.terminatable.Terminatable;
import com.elsatra.terminatable.TerminatableListener;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionIOFactory;
import com.brirodor.server.io.factory.StandardTransactionIOFactory;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.project.ServerProject;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.project.ServerProjectPoolEvent;
import com.brirodor.server.project.ServerProjectPoolEventListener;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.kafka.KafkaBytes2Transaction;
import com.brirodor.server.service.component.kafka.KafkaMessageWrapper;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.Service;
import com.brirodor.server.service.core.ServiceException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.ConfigurationWithProperties;
import com.brirodor.shared.event.EventException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.consumer.Whitelist;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.message.MessageAndMetadata;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.serialize.ZkSerializer;

public class KafkaService implements Service, TerminatableListener, ServerProjectPoolEventListener {

	private static final Logger LOG = Logger.getLogger(KafkaService.class);

	private static final String CFG_CONSUMER_PROPERTIES = "ConsumerProperties";
	private static final String CFG_GROUP_ID = "GroupId";
	private static final String CFG_TOPIC = "Topic";
	private static final String CFG_START_OFFSET_FILE = "StartOffsetFile";
	private static final String CFG_MESSAGE_STREAMS = "MessageStreams";
	private static final String CFG_THREAD_PRIORITY = "ThreadPriority";

	private static final int DEF_THREAD_PRIORITY = Thread.NORM_PRIORITY;

	/**
	 * Bounds both the wait for the connector shutdown and each consumer thread's first join before
	 * that thread is interrupted.
	 */
	private static final long TERMINATE_TIMEOUT_MILLIS = 10000L;

	private static final TransactionIOFactory TRX_IO_FACTORY = StandardTransactionIOFactory.getInstance();

	private final String mName;
	private final ConsumerConfig mConsumerConfig;
	/**
	 * Holds only the first value of the Topic CSV list, which start passes to a Whitelist filter.
	 */
	private final String mTopic;
	/**
	 * This is null when no StartOffsetFile is configured or the path is not a regular file, and
	 * then start leaves offsets untouched. An empty set makes start delete the group's offsets.
	 * Otherwise each key is a ZooKeeper node path and its value is written to that node as is.
	 */
	private final Properties mStartOffsetProperties;

	/**
	 * The length comes from MessageStreams. Entries stay null until start creates them, so
	 * terminate skips null entries.
	 */
	private final KafkaConsumerThread[] mConsumerThreads;
	private final int mThreadPriority;

	/**
	 * Acts as a template: each consumer thread receives its own copy().
	 */
	private final KafkaBytes2Transaction mChildModel;

	/**
	 * Project names the child model uses. They are checked against the pool at construction and
	 * again on every BEFORE_UPDATE event.
	 */
	protected final Set<String> mServerProjects;

	private ConsumerConnector mConsumerConnector;
	/**
	 * Only read or changed while holding the lock on this. Incremented in start and decremented
	 * from each consumer thread's run.
	 */
	private int mActiveConsumers;

	/**
	 * Declared volatile so the value written by start or terminate is visible to other threads
	 * that call isStarted.
	 */
	private volatile boolean mIsStarted = false;

	private final boolean mIsManual;

	public KafkaService(Configuration pCfg, String pProjectName)
			throws ConfigurationException, InterruptedException {
		// The default child puts each transaction on a thread (Transaction2Thread) that delivers
		// it to the named project (Transaction2Project).
		this(pCfg, TRX_IO_FACTORY, new Transaction2Thread(pCfg, new Transaction2Project(pCfg, pProjectName)));
	}

	public KafkaService(Configuration pCfg) throws ConfigurationException, InterruptedException {
		this(pCfg, TRX_IO_FACTORY, new Transaction2Thread(pCfg, new Transaction2Project(pCfg)));
	}

	public KafkaService(Configuration pCfg, Component<Transaction, ?, ?> pChildModel)
			throws ConfigurationException, InterruptedException {
		this(pCfg, TRX_IO_FACTORY, pChildModel);
	}

	protected KafkaService(Configuration pCfg, TransactionIOFactory pTrxIOFactory,
			Component<Transaction, ?, ?> pChildModel) throws ConfigurationException, InterruptedException {
		mName = pCfg.getName();

		// consumer properties
		Properties consumerProperties;
		try {
			String propertiesFile = pCfg.getTrimmedRequiredValue(CFG_CONSUMER_PROPERTIES);
			// The encoding comes from the profile. A null encoding falls back to ISO-8859-1 inside
			// loadProperties.
			consumerProperties = loadProperties(propertiesFile, pCfg.getProfile().getEncoding());
		} catch (IOException e) {
			throw new ConfigurationException("invalid " + pCfg.getParameter(CFG_CONSUMER_PROPERTIES) + ": "
					+ SysTool.getMessageOrStackTrace(e));
		}

		// group id
		String groupId = pCfg.getTrimmedValue(CFG_GROUP_ID);
		// A GroupId entry replaces group.id from the properties file. Without it, the file's value
		// is kept.
		if (groupId != null) {
			consumerProperties.put("group.id", groupId);
		}
		if (LOG.isDebugEnabled())
			LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] consumer properties: " + consumerProperties);

		// Built after the group override so the override applies. The same properties object is
		// also handed to the child configuration below.
		mConsumerConfig = new ConsumerConfig(consumerProperties);

		// topic
		mTopic = pCfg.getTrimmedRequiredCsvValues(CFG_TOPIC)[0];

		// startOffset
		String startOffsetFile = pCfg.getTrimmedValue(CFG_START_OFFSET_FILE);
		try {
			// A configured path that does not exist, or is a directory, gives null rather than an
			// error.
			mStartOffsetProperties = startOffsetFile != null && new File(startOffsetFile).isFile()
					? loadProperties(startOffsetFile, pCfg.getProfile().getEncoding()) : null;
		} catch (IOException e) {
			throw new ConfigurationException("invalid " + pCfg.getParameter(CFG_START_OFFSET_FILE) + ": "
					+ SysTool.getMessageOrStackTrace(e));
		}
		if (mStartOffsetProperties != null) {
			// The file is renamed to its name plus ".bak" while its content stays in memory. Once
			// the rename succeeds, a later construction finds no file at the path and does not
			// apply the offsets again.
			SysTool.safeRenameTo(new File(startOffsetFile), new File(startOffsetFile + ".bak"));
		}

		// consumer threads
		int messageStreams = pCfg.getValue(CFG_MESSAGE_STREAMS, 1);
		// Zero or negative values are rejected. With the default of 1 there is one stream and one
		// consumer thread.
		if (messageStreams <= 0)
			throw new ConfigurationException(
					"invalid " + pCfg.getParameter(CFG_MESSAGE_STREAMS) + ": " + messageStreams);
		mConsumerThreads = new KafkaConsumerThread[messageStreams];

		// thread priority
		mThreadPriority = pCfg.getValue(CFG_THREAD_PRIORITY, DEF_THREAD_PRIORITY);
		// Must lie within Thread.MIN_PRIORITY..Thread.MAX_PRIORITY (1..10). The default is
		// Thread.NORM_PRIORITY (5).
		if (mThreadPriority < Thread.MIN_PRIORITY || mThreadPriority > Thread.MAX_PRIORITY)
			throw new ConfigurationException(
					"invalid " + pCfg.getParameter(CFG_THREAD_PRIORITY) + ": " + mThreadPriority);

		// manual service
		mIsManual = pCfg.getValue("ManualStartup", false);

		// child model
		final ConfigurationWithProperties childCfg = new ConfigurationWithProperties(pCfg, consumerProperties);
		// The child configuration combines pCfg with the consumer properties, so the child can
		// read Kafka settings too.
		mChildModel = new KafkaBytes2Transaction(childCfg, pTrxIOFactory, pChildModel);
		mServerProjects = mChildModel.getProjectNames();
		// check that all server projects used by the child model exist
		final ServerProjectPool pool = ServerProjectPool.getInstance();
		// Every project named by the child must already be in the pool, otherwise construction
		// fails.
		for (String projectName : mServerProjects) {
			if (!pool.exists(projectName))
				throw new ConfigurationException(
						"server project '" + projectName + "' not found");
		}
		// check missing static server projects
		if (mServerProjects.isEmpty()) {
			// When the child names no projects, it must accept the assertStaticProject property. A
			// ComponentException here becomes a ConfigurationException.
			try {
				// checks if this model supports the static project property
				pChildModel.handleProperty(ComponentProperties.assertStaticProject, Boolean.TRUE);
			} catch (ComponentException e) {
				throw new ConfigurationException("cannot be defined with dynamic server project for this Format");
			}
		}
	}

	/**
	 * Reads a properties file with the given encoding. The reader is closed in finally, even if
	 * load fails. A missing file throws FileNotFoundException before any reader exists.
	 */
	private static Properties loadProperties(String pPropertiesFile, String pEncoding) throws IOException {
		final Properties props = new Properties();
		final Reader r = new InputStreamReader(new FileInputStream(pPropertiesFile),
				pEncoding == null ? "ISO-8859-1" : pEncoding);
		try {
			props.load(r);
		} finally {
			r.close();
		}
		return props;
	}

	@Override
	public void start() throws ServiceException, InterruptedException {
		try {
			// set startOffset
			if (mStartOffsetProperties != null) {
				// Locks on the class, so KafkaService instances in this JVM never change ZooKeeper
				// offsets at the same time.
				synchronized (KafkaService.class) {
					// An empty offset file means starting over: for group "g1", the whole subtree
					// "/consumers/g1" is deleted.
					if (mStartOffsetProperties.isEmpty()) {
						// clear all zookeeper consumer offsets of group
						// "/consumers/<GROUP>"
						ZkUtils.maybeDeletePath(mConsumerConfig.zkConnect(), "/consumers/" + mConsumerConfig.groupId());
						if (LOG.isDebugEnabled())
							LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] succesfully cleared offsets of group '"
									+ mConsumerConfig.groupId() + "'");
					} else {
						// Uses a session and connection timeout of 60000 ms. SimpleZkSerializer
						// stores each value as UTF-8 text.
						ZkClient zkClient = new ZkClient(mConsumerConfig.zkConnect(), 60000, 60000, new SimpleZkSerializer());
						try {
							for (Map.Entry<Object, Object> entry : mStartOffsetProperties.entrySet()) {
								try {
									// A missing node is logged and skipped, so the remaining
									// entries are still written.
									ZkUtils.updatePersistentPath(zkClient, entry.getKey().toString(),
											entry.getValue().toString());
									if (LOG.isDebugEnabled())
										LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] succesfully set offset of node '" + entry.getKey()
												+ "' to '" + entry.getValue() + "'");
								} catch (ZkNoNodeException e) {
									LOG.log(LogCode.SRV_1807, mName, entry.getKey(), entry.getValue(),
											"node not found");
								}
							}
						} finally {
							zkClient.close();
						}
					}
				}
			}

			// Registered before consumption begins, so onEvent can throw for a pool update that
			// lacks a used project while messages flow. terminate removes it again.
			ServerProjectPool.addEventListener(this);

			// create connector
			mConsumerConnector = Consumer.createJavaConsumerConnector(mConsumerConfig);

			// create message stream
			final List<KafkaStream<byte[], byte[]>> streams = mConsumerConnector.createMessageStreamsByFilter(
					new Whitelist(mTopic), mConsumerThreads.length);

			// start consumer threads
			for (int i = 0; i < mConsumerThreads.length; i++) {
				// Names are 1-based, built from the index through SysTool.toHexString.
				final String clientName = "Client(" + SysTool.toHexString(i + 1) + ")";
				// Stream i goes to thread i. The connector was asked for exactly
				// mConsumerThreads.length streams.
				mConsumerThreads[i] = new KafkaConsumerThread(mName, clientName, streams.get(i),
						mChildModel.copy(), this);
				// Uses the same lock as noLongerTerminatable, because consumer threads that are
				// already running may decrement at the same time.
				synchronized (this) {
					LOG.log(LogCode.SRV_1801, mName, clientName, mConsumerConfig.zkConnect(),
							++mActiveConsumers);
				}
				mConsumerThreads[i].setPriority(mThreadPriority);
				// Priority is set before start so it applies from the thread's first instruction.
				mConsumerThreads[i].start();
			}
			// Set only after every thread has started. Any Throwable above is wrapped in a
			// ServiceException with its stack trace, and the flag stays false.
			mIsStarted = true;
		} catch (Throwable t) {
			throw new ServiceException(SysTool.getStackTrace(t));
		}
	}

	@Override
	public void terminate() {
		try {
			// One slot for the connector shutdown and one per consumer, so all thread terminations
			// run at once.
			ExecutorService terminator = Executors.newFixedThreadPool(mConsumerThreads.length + 1);

			// shutdown consumer connector to stop consummation
			if (mConsumerConnector != null) {
				// The shutdown runs in the pool so the wait for it can be bounded by
				// TERMINATE_TIMEOUT_MILLIS.
				Future<?> shutdownFuture = terminator.submit(new Runnable() {
					@Override
					public void run() {
						try {
							mConsumerConnector.shutdown();
						} finally {
							LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] consumer connector shutdown");
						}
					}
				});
				try {
					// A timeout or failure is only logged, and termination goes on to the threads.
					// An interrupt is rethrown, but the outer finally still cleans up.
					shutdownFuture.get(TERMINATE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				} catch (TimeoutException e) {
					LOG.log(LogCode.SRV_1806, mName, "consumer connector",
							"timeout");
				} catch (ExecutionException e) {
					LOG.log(LogCode.SRV_1806, mName, "consumer connector",
							SysTool.getStackTrace(e));
				} finally {
					// cancel(true) interrupts the shutdown task if it is still running after the
					// wait.
					if (!shutdownFuture.isDone()) {
						shutdownFuture.cancel(true);
					}
				}
			}

			// kill consumer threads
			for (final KafkaConsumerThread consumer : mConsumerThreads) {
				// A null entry means start failed before creating this thread.
				if (consumer != null) {
					terminator.submit(new Runnable() {
						@Override
						public void run() {
							try {
								consumer.terminate();
							} catch (Throwable t) {
								LOG.log(LogCode.SRV_1806, mName, consumer.mConsumerName,
										SysTool.getStackTrace(t));
							}
						}
					});
				}
			}

			// terminate all threads
			terminator.shutdown();
			try {
				// Waits in effect without limit for all tasks. Each thread's terminate ends in an
				// unbounded join.
				terminator.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} finally {
			// Runs even when an earlier step threw, so the child template is always stopped, the
			// listener removed and the flag cleared.
			mChildModel.interrupt();
			mChildModel.terminate();
			ServerProjectPool.removeEventListener(this);
			mIsStarted = false;
		}
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getInfo() {
		return String.format("%s [%s -> %s]", mName, mConsumerConfig.zkConnect(), mTopic);
	}

	@Override
	public boolean isStarted() {
		return mIsStarted;
	}

	@Override
	public boolean isManual() {
		return mIsManual;
	}

	@Override
	public void noLongerTerminatable(Terminatable pTerminatable) {
		synchronized (this) {
			// Only KafkaConsumerThread instances are given this listener, which makes the cast
			// hold. The decrement pairs with the increment in start.
			LOG.log(LogCode.SRV_1802, mName, ((KafkaConsumerThread) pTerminatable).mConsumerName,
					mConsumerConfig.zkConnect(), --mActiveConsumers);
		}
	}

	@Override
	public void onEvent(ServerProjectPoolEvent pEvent, Map<String, ServerProject> pPool) throws EventException {
		// Only BEFORE_UPDATE is checked. An EventException is thrown for the first used project
		// that is absent from pPool. Other events are ignored.
		switch (pEvent) {
			case BEFORE_UPDATE:
				// make sure every used server project of this service is present
				for (String projectName : mServerProjects) {
					if (!pPool.containsKey(projectName))
						throw new EventException("the server project '"
								+ projectName + "' is used by ["
								+ mName + "] and cannot be deleted");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs one stream: it wraps each message in a KafkaMessageWrapper and requests it from its own
	 * child copy until the stream ends or terminate sets mIsInterrupted.
	 */
	private static class KafkaConsumerThread extends Thread implements Terminatable {

		private final String mServiceName;
		private final String mConsumerName;
		private final KafkaStream<byte[], byte[]> mStream;
		private final KafkaBytes2Transaction mChild;
		private final TerminatableListener mListener;

		private volatile boolean mIsInterrupted = false;

		private KafkaConsumerThread(String pServiceName, String pConsumerName,
				KafkaStream<byte[], byte[]> pStream, KafkaBytes2Transaction pChild,
				TerminatableListener pListener) {
			super(pServiceName + "-" + pConsumerName);
			mServiceName = pServiceName;
			mConsumerName = pConsumerName;
			mStream = pStream;
			mChild = pChild;
			mListener = pListener;
		}

		@Override
		public void run() {
			try {
				// The client name is set before start so the child has it from its first request.
				mChild.handleProperty(ComponentProperties.clientName, mConsumerName);
				mChild.start();
				try {
					for (@SuppressWarnings("unchecked")
							final Iterator<MessageAndMetadata<byte[], byte[]>> it = mStream.iterator(); it.hasNext();) {
						final MessageAndMetadata<byte[], byte[]> mb = it.next();
						try {
							// Carries key, payload, topic, partition and offset, with the last
							// argument false for every message.
							mChild.request(new KafkaMessageWrapper(
									mb.key(),
									mb.message(),
									mb.topic(),
									mb.partition(),
									mb.offset(),
									false));
						} catch (InterruptedComponentException e) {
							// Interruption leaves the loop. Any other per-message failure is
							// logged and the loop goes on with the next message.
							throw e;
						} catch (ComponentException e) {
							LOG.log(LogCode.SRV_1803, mServiceName, mConsumerName,
									e.getMessage());
						} catch (Throwable t) {
							LOG.log(LogCode.SRV_1803, mServiceName, mConsumerName,
									SysTool.getStackTrace(t));
						}
						// Checked after each message, so terminate stops the loop once the current
						// message has been handled.
						if (mIsInterrupted)
							throw new InterruptedComponentException();
					}
				} finally {
					// Runs whenever the loop exits after the child was started, whether it ends
					// normally or by exception.
					mChild.finish();
				}
			} catch (InterruptedComponentException e) {
				LOG.log(LogCode.SRV_1804, mServiceName, mConsumerName);
			} catch (ComponentException e) {
				LOG.log(LogCode.SRV_1803, mServiceName, mConsumerName, e.getMessage());
			} catch (Throwable t) {
				// A plain InterruptedException is logged like a component interruption, with
				// SRV_1804.
				if (t instanceof InterruptedException) {
					LOG.log(LogCode.SRV_1804, mServiceName, mConsumerName);
				} else {
					LOG.log(LogCode.SRV_1805, mServiceName, mConsumerName, SysTool.getStackTrace(t));
				}
			} finally {
				try {
					Thread.interrupted(); // clear the interrupted flag before terminating the child
					mChild.terminate();
				} finally {
					// Placed in the inner finally so the listener's counter is decremented even if
					// terminating the child throws.
					mListener.noLongerTerminatable(this);
				}
			}
		}

		@Override
		public void terminate() {
			try {
				mIsInterrupted = true;
				mChild.interrupt();
				join(TERMINATE_TIMEOUT_MILLIS);
				interrupt();
				join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Keeps ZooKeeper data as plain UTF-8 text, so the offset values from the start-offset file
	 * are written as readable strings. Null maps to null in both directions.
	 */
	private static class SimpleZkSerializer implements ZkSerializer {

		public byte[] serialize(Object pData) throws ZkMarshallingError {
			try {
				return pData == null ? null : pData.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		public Object deserialize(byte[] pBytes) throws ZkMarshallingError {
			try {
				return pBytes == null ? null : new String(pBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

	}

}
