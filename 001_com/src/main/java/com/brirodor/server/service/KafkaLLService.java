/*
 * Reads one Kafka topic through low-level SimpleConsumer threads, one per partition that the
 * configured brokers report, and passes each thread its own copy of a KafkaBytes2Transaction
 * component chain built in the constructor. The constructor loads a consumer properties file and
 * checks the offset directory, commit interval, brokers and server projects. It also registers a
 * statistic monitor for the service. start() registers with the project pool, discovers
 * partitions, starts the threads and schedules the optional offset timer. terminate() cancels the
 * timer, stops the consumers in parallel and then tears down the shared chain, the listener and
 * the monitor, while noLongerTerminatable tracks each consumer as it ends.
 */
package com.brirodor.server.service;

import com.elsatra.common.FileManagementException;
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
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.kafka.KafkaBrokerData;
import com.brirodor.server.service.component.kafka.KafkaBytes2Transaction;
import com.brirodor.server.service.component.kafka.KafkaSimpleConsumerThread;
import com.brirodor.server.service.component.kafka.KafkaStatisticMonitor;
import com.brirodor.server.service.component.kafka.KafkaStatisticMonitorFactory;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.Service;
import com.brirodor.server.service.core.ServiceException;
import com.brirodor.server.statistic.StatisticMonitorException;
import com.brirodor.server.statistic.StatisticMonitorManager;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.ConfigurationWithProperties;
import com.brirodor.shared.event.EventException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;

/**
 * Acts as the service itself, as the listener notified when each consumer thread ends, and as a
 * project pool listener that vetoes removal of projects in use.
 */
public class KafkaLLService implements Service, TerminatableListener, ServerProjectPoolEventListener
{

	private static final Logger LOG = Logger.getLogger(KafkaLLService.class);

	/**
	 * Configuration key whose value is the path of a Java properties file, loaded by
	 * getConsumerProps.
	 */
	private static final String CFG_CONSUMER_PROPERTIES = "ConsumerProperties";

	private static final String CFG_TOPIC = "Topic";
	private static final String CFG_OFFSET_DIR = "OffsetDir";
	/**
	 * These three keys are looked up through the combined view in mConfigWithProps, not the plain
	 * configuration.
	 */
	private static final String CFG_AUTO_COMMIT_ENABLE = "auto.commit.enable";
	private static final String CFG_AUTO_COMMIT_INTERVAL = "auto.commit.interval.ms";
	private static final String CFG_BROKER_CONNECT = "broker.connect";

	/**
	 * Commit interval of 60000 ms used when an offset directory is set but auto commit is off or
	 * no interval is given.
	 */
	private static final long DEF_OFFSET_SAVING_MS = 60 * 1000;

	private static final TransactionIOFactory TRX_IO_FACTORY = StandardTransactionIOFactory.getInstance();

	private final String mName;
	private final Configuration mConfigWithProps;

	private final KafkaBytes2Transaction mChildModel;

	private final String mTopic;
	private final KafkaBrokerData[] mBrokers;

	private final boolean mIsManual;

	/**
	 * Non-null only when OffsetDir is set and auto.commit.enable is true; it is scheduled in
	 * start() and cancelled in terminate().
	 */
	private final Timer mOffsetAutoCommitTimer;
	/**
	 * Stays 0 when no offset directory is configured; otherwise it is always positive, because the
	 * constructor rejects zero or negative values.
	 */
	private final long mAutoCommitIntervalMs;

	/**
	 * Filled only by start(); terminate() and OffsetAutoCommitTask iterate it.
	 */
	private final List<KafkaSimpleConsumerThread> mConsumerThreads;
	/**
	 * Counts started consumer threads and is decremented as each one ends; the value is only used
	 * in log output.
	 */
	private final AtomicInteger mThreadCounter;

	/**
	 * Project names reported by the component chain; each must exist in the pool at construction,
	 * and onEvent blocks their deletion afterwards.
	 */
	private final Set<String> mServerProjects;
	private final KafkaStatisticMonitor mGeneralStatMonitor;
	private final KafkaStatisticMonitor mStatMonitor;

	/**
	 * Written by start() and terminate() and read by isStarted() without locking, so it is
	 * volatile for visibility across threads.
	 */
	private volatile boolean mIsStarted;

	public KafkaLLService(final Configuration configuration,
						  final String projectName)
			throws ConfigurationException,
					InterruptedException
	{
		// Builds the default chain bound to the given project name.
		this(configuration, TRX_IO_FACTORY, new Transaction2Thread(configuration, new Transaction2Project(configuration, projectName)));
	}

	public KafkaLLService(final Configuration configuration)
			throws ConfigurationException,
					InterruptedException
	{
		// Builds the default chain without a fixed project name.
		this(configuration, TRX_IO_FACTORY, new Transaction2Thread(configuration, new Transaction2Project(configuration)));
	}

	public KafkaLLService(final Configuration configuration,
						  final Component<Transaction, ?, ?> finalComponent)
			throws ConfigurationException,
					InterruptedException
	{
		this(configuration, TRX_IO_FACTORY, finalComponent);
	}

	/**
	 * All public constructors delegate here; the IO factory parameter lets subclasses supply
	 * another factory than the shared standard one.
	 */
	protected KafkaLLService(final Configuration configuration,
							 final TransactionIOFactory trxIOFactory,
							 final Component<Transaction, ?, ?> finalComponent)
			throws ConfigurationException,
					InterruptedException
	{
		mConsumerThreads = new ArrayList<KafkaSimpleConsumerThread>();
		mThreadCounter = new AtomicInteger();
		mIsStarted = false;

		mName = configuration.getName();
		mIsManual = configuration.getValue("ManualStartup", false);

		// Only the first value of a comma-separated Topic list is used; any further topics are
		// ignored.
		mTopic = configuration.getTrimmedRequiredCsvValues(CFG_TOPIC)[0];
		final Properties consumerProperties = getConsumerProps(configuration, CFG_CONSUMER_PROPERTIES);
		if (LOG.isDebugEnabled())
			LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] consumer properties: " + consumerProperties);

		// Later lookups of the offset, commit and broker keys go through this view, which combines
		// the configuration with the loaded consumer properties.
		mConfigWithProps = new ConfigurationWithProperties(configuration, consumerProperties);

		final String offsetDir = mConfigWithProps.getTrimmedValue(CFG_OFFSET_DIR);
		boolean isAutoCommitOffsets = false;
		// Without an offset directory there is no commit interval and no timer.
		if (offsetDir == null)
		{
			mAutoCommitIntervalMs = 0;
		}
		else
		{
			try
			{
				// Creates the directory if needed, so a bad path fails at construction as a
				// configuration error.
				SysTool.ensureDirectory(offsetDir);
			}
			catch (final FileManagementException e)
			{
				throw new ConfigurationException("invalid " + mConfigWithProps.getParameter(CFG_OFFSET_DIR) + ": " + e.getMessage());
			}

			isAutoCommitOffsets = mConfigWithProps.getValue(CFG_AUTO_COMMIT_ENABLE, false);

			// For example, with auto commit true and no interval given, the interval becomes
			// 60000; with auto commit false it is also 60000, but no timer is created to use it.
			mAutoCommitIntervalMs = (isAutoCommitOffsets ? mConfigWithProps.getValue(CFG_AUTO_COMMIT_INTERVAL, DEF_OFFSET_SAVING_MS) : DEF_OFFSET_SAVING_MS);
			// Rejects a configured interval such as 0 or -5, which a fixed-rate Timer schedule
			// would refuse.
			if (mAutoCommitIntervalMs <= 0)
				throw new ConfigurationException("invalid " + mConfigWithProps.getParameter(CFG_AUTO_COMMIT_INTERVAL) + ": " + mAutoCommitIntervalMs);
		}

		try
		{
			mGeneralStatMonitor = StatisticMonitorManager.getStatisticMonitor(KafkaLLService.class.getName(), "Kafka total", KafkaStatisticMonitorFactory.GENERAL);
		}
		catch (final StatisticMonitorException e)
		{
			throw new ConfigurationException("could not get general StatisticMonitor because of: " + e.getMessage());
		}
		// Child monitor keyed by the service name; terminate() removes it again from the general
		// monitor.
		mStatMonitor = mGeneralStatMonitor.getChild(mName, mName + " (" + mTopic + ")", KafkaStatisticMonitorFactory.TOPIC);

		// Template chain; start() hands each partition thread a copy, and terminate() tears this
		// instance down.
		mChildModel = new KafkaBytes2Transaction(mConfigWithProps, trxIOFactory, finalComponent);

		final String[] brokersList = mConfigWithProps.getTrimmedRequiredCsvValues(CFG_BROKER_CONNECT);
		mBrokers = new KafkaBrokerData[brokersList.length];
		// Each broker entry is parsed on its own, and a parse failure is reported with the
		// offending entry.
		for (int i = 0, len = brokersList.length; i < len; i++)
		{
			try
			{
				mBrokers[i] = new KafkaBrokerData(brokersList[i]);
			}
			catch (final IllegalArgumentException e)
			{
				throw new ConfigurationException("invalid " + mConfigWithProps.getParameter(CFG_BROKER_CONNECT) +
						": invalid broker value '" + brokersList[i] + "': " + e.getMessage());
			}
		}

		mServerProjects = mChildModel.getProjectNames();
		final ServerProjectPool serverProjectPool = ServerProjectPool.getInstance();
		for (final String serverProject : mServerProjects)
		{
			if (!serverProjectPool.exists(serverProject))
				throw new ConfigurationException("server project '" + serverProject + "' not found");
		}

		// An empty project set means projects are chosen dynamically, and the final component must
		// then accept the static-project assertion or construction fails.
		if (mServerProjects.isEmpty())
		{
			try
			{
				finalComponent.handleProperty(ComponentProperties.assertStaticProject, Boolean.TRUE);
			}
			catch (final ComponentException e)
			{
				throw new ConfigurationException("cannot be defined with dynamic server project for this Format");
			}
		}

		// The timer thread is named after the service so it can be identified in thread dumps.
		mOffsetAutoCommitTimer = (isAutoCommitOffsets ? new Timer(getName() + "-AutoCommit") : null);
	}

	/**
	 * Starts this Service within its own thread and returns immediately.
	 * 
	 * @throws ServiceException if this Service could not be started.
	 */
	@Override
	public void start()
		throws 	ServiceException,
				InterruptedException
	{
		ServerProjectPool.addEventListener(this);

		// Sorted, de-duplicated partition ids from all brokers that answered; empty if none
		// answered.
		final int[] partitions = findPartitions(mBrokers, mTopic);
		if (partitions.length == 0)
			throw new ServiceException("could not find any partition for topic '" + mTopic + "'");

		for (final int partition : partitions)
		{
			try
			{
				// Per-partition child monitor keyed by the partition number, which is removed in
				// noLongerTerminatable when that consumer ends.
				final KafkaStatisticMonitor statMonitor = mStatMonitor.getChild(String.valueOf(partition), mName + " Consumer(" + mTopic + "[" + partition + "])", KafkaStatisticMonitorFactory.PARTITION);
				// Each thread gets its own copy of the chain and this service as its termination
				// listener.
				mConsumerThreads.add(new KafkaSimpleConsumerThread(mConfigWithProps, partition, mBrokers, mChildModel.copy(), statMonitor, this));
			}
			catch (final ConfigurationException e)
			{
				throw new ServiceException("could not create thread for partition '" + partition + "': " + e.getMessage());
			}
		}

		// Threads are started only after all have been built, so a configuration failure for any
		// partition throws before any thread runs.
		for (final Thread consumerThread : mConsumerThreads)
		{
			consumerThread.start();
			mThreadCounter.incrementAndGet();
		}

		if (LOG.isDebugEnabled())
			LOG.log(LogCode.DBG_DEBUG, "[" + mName + "] started all consumer threads, now starting offset autocommit process...");
		// The first commit run happens one interval after start, then repeats every interval, for
		// example every 60000 ms.
		if (mOffsetAutoCommitTimer != null)
			mOffsetAutoCommitTimer.scheduleAtFixedRate(new OffsetAutoCommitTask(), mAutoCommitIntervalMs, mAutoCommitIntervalMs);

		mIsStarted = true;
	}

	/**
	 * Returns short information about this Service, e.g. configuration or identifier.
	 * 
	 * @return a string describing this Service.
	 */
	@Override
	public String getInfo()
	{
		// Joins the name, the raw broker.connect value and the topic, as in "name [brokers ->
		// topic]".
		return String.format("%s [%s -> %s]", mName, mConfigWithProps.getTrimmedValue(CFG_BROKER_CONNECT), mTopic);
	}

	/**
	 * Returns the name of this Service, which must be a unique identifier.
	 * 
	 * @return the name of this Service.
	 */
	@Override
	public String getName()
	{
		return mName;
	}

	/**
	 * Returns <code>true</code> if this Service is currently running, <code>false</code> otherwise.
	 * 
	 * @return if it is running.
	 */
	@Override
	public boolean isStarted()
	{
		return mIsStarted;
	}

	/**
	 * Gets whether this Service has to be started manually.
	 * 
	 * @return true if manual startup is requested, false if Service can be started automatically.
	 * @see Service#start()
	 */
	@Override
	public boolean isManual()
	{
		return mIsManual;
	}

	/**
	 * Terminates this service.
	 */
	@Override
	public void terminate()
	{
		try
		{
			// Stops future commit runs before the consumers they would trigger are terminated.
			if (mOffsetAutoCommitTimer != null)
				mOffsetAutoCommitTimer.cancel();

			// One pool thread per consumer, with a minimum of 1 because a fixed pool of size 0 is
			// rejected; this lets terminate() run even if start() created no threads.
			final ExecutorService executor = Executors.newFixedThreadPool(mConsumerThreads.size() == 0 ? 1 : mConsumerThreads.size());
			for (final KafkaSimpleConsumerThread consumer : mConsumerThreads)
			{
				// Each consumer is terminated in its own task so that a slow one does not delay
				// the others; any Throwable is logged with the client name.
				executor.submit(new Runnable() {
					@Override
					public void run() {
						try
						{
							consumer.terminate();
						}
						catch (final Throwable e)
						{
							LOG.log(LogCode.SRV_1806,
								mName,
								consumer.getClientName(),
								SysTool.getStackTrace(e));
						}
					}
				});
			}
			executor.shutdown();
			try
			{
				// Waits with no practical time limit; an interrupt is rethrown unchecked, and the
				// finally block still cleans up.
				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			}
			catch (final InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		finally
		{
			// Runs even if terminating the consumers failed, so the shared chain, the pool
			// listener and the service monitor are always released.
			mChildModel.interrupt();
			mChildModel.terminate();
			ServerProjectPool.removeEventListener(this);

			if (mGeneralStatMonitor != null)
				mGeneralStatMonitor.removeChild(mName);

			mIsStarted = false;
		}
	}

	/**
	 * Callback method to inform this Listener that the Terminatable has terminated.
	 * 
	 * @param terminatable
	 *            the terminatable which is no longer terminatable.
	 */
	@Override
	public void noLongerTerminatable(final Terminatable terminatable)
	{
		// Serialises notifications from consumer threads that end at the same time.
		synchronized (this)
		{
			// The cast relies on only KafkaSimpleConsumerThread instances, created in start(),
			// registering this listener.
			final KafkaSimpleConsumerThread consumer = (KafkaSimpleConsumerThread) terminatable;
			// decrementAndGet yields the number of consumers still running, which is logged.
			LOG.log(LogCode.SRV_1802, mName, consumer.getClientName(), consumer.getLeadingBrokerData(), Integer.valueOf(mThreadCounter.decrementAndGet()));
			mStatMonitor.removeChild(String.valueOf(consumer.getPartition()));
		}
	}

	@Override
	public void onEvent(final ServerProjectPoolEvent event, final Map<String, ServerProject> updatedPoolSnapshot)
			throws EventException
	{
		switch (event)
		{
		// Vetoes a pool update whose new snapshot lacks any project this service uses.
		case BEFORE_UPDATE:
			for (final String serverProject : mServerProjects)
			{
				if (!updatedPoolSnapshot.containsKey(serverProject))
					throw new EventException("the server project '" + serverProject + "' is used by [" + mName + "] and cannot be deleted");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Opens the file named by the key with the profile encoding, or ISO-8859-1 when none is set,
	 * which matches the Properties default. The reader is closed in finally, and any IOException,
	 * including a missing file, becomes a ConfigurationException.
	 */
	private Properties getConsumerProps(final Configuration configuration, final String key)
			throws ConfigurationException
	{
		final String propFile = configuration.getTrimmedRequiredValue(key);
		final String encoding = configuration.getProfile().getEncoding();
		final Properties props = new Properties();
		try
		{
			final Reader propertyReader = new InputStreamReader(new FileInputStream(propFile), (encoding == null ? "ISO-8859-1" : encoding));
			try
			{
				props.load(propertyReader);
			}
			finally
			{
				propertyReader.close();
			}
		}
		catch (final IOException e)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(key) + ": " + SysTool.getMessageOrStackTrace(e));
		}
		return props;
	} // getConsumerProps()

	/**
	 * Asks every broker for the topic metadata and merges the results into a TreeSet, which
	 * removes duplicates and sorts the ids. For example, if broker A reports 0 and 1 and broker B
	 * reports 1 and 2, the result is [0, 1, 2]. A broker that fails is logged and skipped.
	 */
	private int[] findPartitions(final KafkaBrokerData[] brokers, final String topic)
	{
		final Set<Integer> partitionSet = new TreeSet<Integer>();
		for (final KafkaBrokerData broker : brokers)
		{
			SimpleConsumer consumer = null;
			try
			{
				// Uses a 100000 ms socket timeout, a 64 KiB buffer and a fixed client id for this
				// lookup only.
				consumer = new SimpleConsumer(broker.getHost(), broker.getPort(), 100000, 64 * 1024, "partitionLookup");
				final List<String> topics = Collections.singletonList(topic);
				final TopicMetadataRequest req = new TopicMetadataRequest(topics);
				final kafka.javaapi.TopicMetadataResponse resp = consumer.send(req);
	
				final List<TopicMetadata> metaData = resp.topicsMetadata();
				for (final TopicMetadata item : metaData)
					for (final PartitionMetadata part : item.partitionsMetadata())
						partitionSet.add(part.partitionId());
			}
			catch (final Exception e)
			{
				LOG.log(LogCode.DBG_ERROR, "[" + mName + "] error communicating with broker '" + broker + "' to find partitions for topic '" + topic + "': " + formatBrokerException(e));
			}
			finally
			{
				// Closes the connection on success and on failure alike.
				if (consumer != null)
					consumer.close();
			}
		}
		// Unboxes the sorted set into an array in ascending order.
		final int[] result = new int[partitionSet.size()];
		int i = 0;
		for (final Integer item : partitionSet)
			result[i++] = item;
		return result;
	} // findPartitions()

	/**
	 * A ClosedChannelException is reported by its toString only; other exceptions use the message
	 * or the stack trace.
	 */
	private static String formatBrokerException(final Exception e)
	{
		if (e instanceof ClosedChannelException)
			return e.toString();
		else
			return SysTool.getMessageOrStackTrace(e);
	}

	/**
	 * Runs on the auto-commit Timer thread.
	 */
	private class OffsetAutoCommitTask extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				// Triggers an offset commit on each consumer thread. Throwables are caught because
				// an exception escaping a TimerTask would end the Timer thread and cancel all
				// later runs.
				for (final KafkaSimpleConsumerThread thread : mConsumerThreads)
					thread.triggerOffset();
			}
			catch (final Throwable e)
			{
				LOG.log(LogCode.DBG_FATAL,
						"[" + mName + "] " + SysTool.getStackTrace(e));
			}
		}
	} // OffsetAutoCommitTask

}
