/*
 * Sends transactions to one configured TCP or SSL host, either on the caller's thread or through a
 * blocking queue drained by a fixed set of consumer threads. The constructor reads and validates
 * the configuration, then initialize() opens one connection per consumer, and each consumer gets
 * its own copies of the writer and reader that the subclass supplies. onProcess() hands each
 * transaction to a consumer, which writes it and may read a response; after an I/O failure it
 * closes the connection, reconnects and resends. terminate() stops the consumers, lets queued
 * transactions drain within a timeout, and closes every connection after sending the writer's
 * postfix and an optional end byte.
 */
package com.brirodor.server.plugin.socket;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.IgnoredMessageTypeException;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.service.component.core.DumpingInputStream;
import com.brirodor.server.service.component.core.DumpingOutputStream;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Subclasses supply only the stream writer and reader; connection, threading and reconnect
 * handling all live here. NoResponse leaves the reader null, which is what allows ThreadCount
 * above 0 and what turns on the socket monitor for each connection.
 */
abstract class AbstractSocketPlugin extends AbstractPlugin<Void>
{
	/**
	 * Parameter names read from the plugin configuration; the timeout and interval values among
	 * them are given in seconds and converted to milliseconds on load.
	 */
	private static final String CFG_HOST = "Host";
	private static final String CFG_PORT = "Port";
	private static final String CFG_BIND_ADDRESS = "BindAddress";
	private static final String CFG_USE_SSL = "UseSSL";
	private static final String CFG_SSL_MUTUAL_AUTHENTICATION = "SSLMutualAuthentication";
	private static final String CFG_EOT_BYTE = "EotByte";
	private static final String CFG_TCP_NODELAY = "TcpNoDelay";
	private static final String CFG_KEEP_ALIVE = "KeepAlive";
	private static final String CFG_SOCKET_TIMEOUT = "SocketTimeout";
	private static final String CFG_INPUT_BUFFER = "InputBuffer";
	private static final String CFG_OUTPUT_BUFFER = "OutputBuffer";
	private static final String CFG_RECONNECT_ENABLED = "ReconnectEnabled";
	private static final String CFG_RECONNECT_ATTEMPTS = "ReconnectAttempts";
	private static final String CFG_RECONNECT_INTERVAL = "ReconnectInterval";
	private static final String CFG_NO_RESPONSE = "NoResponse";
	private static final String CFG_THREAD_COUNT = "ThreadCount";
	private static final String CFG_QUEUE_SIZE = "QueueSize";
	private static final String CFG_QUEUE_SHUTDOWN_TIMEOUT = "QueueShutdownTimeout";
	private static final String CFG_MULTI_INSTANCE = "MultiInstance";
	private static final String CFG_REQUEST_DUMP_FILE = "RequestDumpFile";
	private static final String CFG_RESPONSE_DUMP_FILE = "ResponseDumpFile";
	
	/**
	 * Default QueueShutdownTimeout in seconds; 60 becomes 60000 ms for the join in terminate().
	 */
	private static final long DEF_QUEUE_SHUTDOWN_TIMEOUT = 60;
	
	private final String mHost;
	private final int mPort;
	private final InetAddress mBindAddress;
	private final boolean mUseSsl;
	private final boolean mSslMutualAuthentication;
	/**
	 * These nullable options stay null when the parameter is absent: the socket default is then
	 * left as it is, and for the EOT byte nothing extra is sent on close.
	 */
	private final Byte mEotByte;
	private final Boolean mTcpNoDelay;
	private final Boolean mKeepAlive;
	private final Integer mSocketTimeout;
	private final Integer mInputBuffer;
	private final Integer mOutputBuffer;
	private final boolean mReconnectEnabled;
	private final int mReconnectAttempts;
	private final int mReconnectInterval;
	private final int mThreadCount;
	private final int mQueueSize;
	private final long mQueueShutdownTimeout;
	private final boolean mMultiInstance;
	/**
	 * Serializes direct-mode calls on the single consumer; null under MultiInstance, where each
	 * copy has its own consumer and connection.
	 */
	private final Lock mLock;
	private final File mRequestDumpFile;
	private final File mResponseDumpFile;
	/**
	 * Used only as prototypes: each consumer receives its own copy, so writer and reader state is
	 * not shared between connections. The reader model is null in no-response mode.
	 */
	private final TransactionWriter mTrxStreamWriterModel;
	private final TransactionReader mTrxStreamReaderModel;
	
	/**
	 * Set only when ThreadCount is 0; onProcess uses a non-null value to choose direct mode over
	 * queue mode.
	 */
	private TransactionConsumer mTrxConsumer;
	
	// queue mode
	private BlockingQueue<Transaction> mQueue;
	/**
	 * Queue-mode state, sized to ThreadCount and indexed by consumer number; the atomic count
	 * holds how many consumer threads are still running, so onProcess can refuse to enqueue when
	 * none are left.
	 */
	private TransactionConsumer[] mTrxConsumers;
	private Thread[] mTrxConsumerThreads;
	private AtomicInteger mTrxConsumerThreadCount;
	
	/**
	 * Open connections of this instance across its consumers, used only in the connected and
	 * disconnected log lines.
	 */
	private AtomicInteger mTrxConnectionCount;
	
	
	/**
	 * The models are created first because whether a reader exists decides below whether threaded
	 * mode is allowed. If initialize() fails part way, terminate() closes the connections already
	 * opened before the ConfigurationException propagates.
	 */
	@SuppressWarnings("synthetic-access")
	protected AbstractSocketPlugin(PluginConfiguration configuration) throws ConfigurationException, InterruptedException
	{
		super(configuration);
		
		// create model reader and writer instances
		mTrxStreamWriterModel = createTrxStreamWriter(configuration);
		mTrxStreamReaderModel = configuration.getValue(CFG_NO_RESPONSE, false) ? null : createTrxStreamReader(configuration);
		
		// get all properties
		mHost = configuration.getTrimmedRequiredValue(CFG_HOST);
		
		// Values from 0 to 65535 pass; anything outside that range is rejected.
		mPort = configuration.getRequiredIntValue(CFG_PORT);
		if (mPort < 0 || mPort > 65535)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_PORT) + ": " + mPort);
		}

		String bindAddress = configuration.getTrimmedValue(CFG_BIND_ADDRESS);
		try
		{
			// A null bind address is passed on to the socket constructor, which then chooses the
			// local interface; the local port given there is always 0, so the system picks one.
			mBindAddress = bindAddress == null ? null : InetAddress.getByName(bindAddress);
		}
		catch (UnknownHostException e)
		{
			throw new ConfigurationException("unknown or invalid " + configuration.getParameter(CFG_BIND_ADDRESS) + ": " + bindAddress);
		}
		
		mUseSsl = configuration.getValue(CFG_USE_SSL, false);
		// SSL sockets come from the default factory, which takes its stores from the javax.net.ssl
		// system properties, so a missing trust store is rejected here rather than at the first
		// handshake; mutual authentication likewise needs a key store.
		if (mUseSsl && System.getProperty("javax.net.ssl.trustStore") == null)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_USE_SSL) + ": cannot be true if the system parameter javax.net.ssl.trustStore is not specified");
		}
		mSslMutualAuthentication = configuration.getValue(CFG_SSL_MUTUAL_AUTHENTICATION, false);
		if (mSslMutualAuthentication && System.getProperty("javax.net.ssl.keyStore") == null)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_SSL_MUTUAL_AUTHENTICATION) + ": cannot be true if the system parameter javax.net.ssl.keyStore is not specified");
		}
		// Presence is tested first so that an absent parameter yields null instead of the getter's
		// default.
		mEotByte = configuration.getTrimmedValue(CFG_EOT_BYTE) == null ? null : configuration.getValue(CFG_EOT_BYTE, (byte) 0); // default: none
		
		// socket options
		mTcpNoDelay = configuration.getTrimmedValue(CFG_TCP_NODELAY) == null ? null : configuration.getValue(CFG_TCP_NODELAY, false); // default: none
		mKeepAlive = configuration.getTrimmedValue(CFG_KEEP_ALIVE) == null ? null : configuration.getValue(CFG_KEEP_ALIVE, false); // default: none
		// Seconds to milliseconds: SocketTimeout 30 stores 30000. A value of 0 is kept and means
		// no read timeout.
		mSocketTimeout = configuration.getTrimmedValue(CFG_SOCKET_TIMEOUT) == null ? null : configuration.getValue(CFG_SOCKET_TIMEOUT, 0) * 1000; // default: none
		if (mSocketTimeout != null && mSocketTimeout < 0)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_SOCKET_TIMEOUT) + ": " + mSocketTimeout / 1000);
		}
		mInputBuffer = configuration.getTrimmedValue(CFG_INPUT_BUFFER) == null ? null : configuration.getValue(CFG_INPUT_BUFFER, 0); // default: none
		if (mInputBuffer != null && mInputBuffer <= 0)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_INPUT_BUFFER) + ": " + mInputBuffer);
		}
		mOutputBuffer = configuration.getTrimmedValue(CFG_OUTPUT_BUFFER) == null ? null : configuration.getValue(CFG_OUTPUT_BUFFER, 0); // default: none
		if (mOutputBuffer != null && mOutputBuffer <= 0)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_OUTPUT_BUFFER) + ": " + mOutputBuffer);
		}
		
		// reconnect options
		mReconnectEnabled = configuration.getValue(CFG_RECONNECT_ENABLED, false);
		// ReconnectAttempts 0 means unlimited attempts in connectWithRetry, not zero attempts.
		mReconnectAttempts = configuration.getValue(CFG_RECONNECT_ATTEMPTS, 0);
		if (mReconnectAttempts < 0)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_RECONNECT_ATTEMPTS) + ": " + mReconnectAttempts);
		}
		// Example: ReconnectInterval 5 gives 5000 ms between failed connect attempts; 0 retries at
		// once.
		mReconnectInterval = configuration.getValue(CFG_RECONNECT_INTERVAL, 0) * 1000;
		if (mReconnectInterval < 0)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_RECONNECT_INTERVAL) + ": " + mReconnectInterval);
		}
		
		// thread pool options
		mThreadCount = configuration.getValue(CFG_THREAD_COUNT, 0);
		if (mThreadCount < 0)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_THREAD_COUNT) + ": " + mThreadCount);
		}
		// Queued transactions are copies, so a response read in a consumer thread would land in
		// the copy and not in the caller's transaction; threaded mode therefore requires
		// NoResponse.
		if (mThreadCount > 0 && mTrxStreamReaderModel != null)
		{
			throw new ConfigurationException(
					"invalid " + configuration.getParameter(CFG_THREAD_COUNT) + ": " +
					"request/response mode requires " + CFG_THREAD_COUNT + " = 0");
		}
		// In direct mode QueueSize is ignored and forced to 0. In queue mode 0 means unbounded, 1
		// a hand-off with no buffering, and larger values a bounded array queue of that capacity.
		mQueueSize = mThreadCount == 0 ? 0 : configuration.getValue(CFG_QUEUE_SIZE, 0);
		if (mQueueSize < 0)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_QUEUE_SIZE) + ": " + mQueueSize);
		}
		// Stored in milliseconds, so the default 60 gives 60000.
		mQueueShutdownTimeout = configuration.getValue(CFG_QUEUE_SHUTDOWN_TIMEOUT, DEF_QUEUE_SHUTDOWN_TIMEOUT) * 1000;
		if (mQueueShutdownTimeout < 0)
		{
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_QUEUE_SHUTDOWN_TIMEOUT) + ": " + mQueueShutdownTimeout / 1000);
		}
		mMultiInstance = configuration.getValue(CFG_MULTI_INSTANCE, false);
		mLock = mMultiInstance ? null : new ReentrantLock();
		// Dump files are only named here; the streams are opened per connection, and only while
		// trace logging is on.
		mRequestDumpFile = configuration.getTrimmedValue(CFG_REQUEST_DUMP_FILE) == null ? null : new File(configuration.getTrimmedValue(CFG_REQUEST_DUMP_FILE));
		mResponseDumpFile = configuration.getTrimmedValue(CFG_RESPONSE_DUMP_FILE) == null ? null : new File(configuration.getTrimmedValue(CFG_RESPONSE_DUMP_FILE));
		
		// initialize
		boolean isInitialized = false;
		try
		{
			initialize();
			isInitialized = true;
		}
		catch (IOException e)
		{
			throw new ConfigurationException(e.getMessage());
		}
		finally
		{
			if (!isInitialized)
			{
				terminate();
			}
		}
	}
	
	/**
	 * Under MultiInstance each copy opens its own consumers and connections through initialize(),
	 * and a failure there closes what the copy had opened. Otherwise no connection is opened here,
	 * and the copy's terminate() returns early.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public AbstractSocketPlugin copy() throws CheckedPluginException, InterruptedException // [ INTERRUPTED ]
	{
		AbstractSocketPlugin copiedImpl = (AbstractSocketPlugin) super.copy();
		
		if (mMultiInstance)
		{
			boolean isInitialized = false;
			try
			{
				copiedImpl.initialize();
				isInitialized = true;
			}
			catch (IOException e)
			{
				throw new CheckedPluginException(e.getMessage());
			}
			finally
			{
				if (!isInitialized)
				{
					copiedImpl.terminate();
				}
			}
		}
		
		return copiedImpl;
	}
	
	private void initialize() throws IOException, InterruptedException // [ INTERRUPTED ]
	{
		// Reset for each instance, so a MultiInstance copy counts only its own connections.
		mTrxConnectionCount = new AtomicInteger();
		
		if (mThreadCount == 0)
		{
			// Direct mode uses one consumer with index 0 that connects synchronously; a connect
			// failure surfaces as an IOException and aborts construction.
			mTrxConsumer = new TransactionConsumer(mTrxStreamWriterModel.copy(), mTrxStreamReaderModel == null ? null : mTrxStreamReaderModel.copy(), 0);
		}
		else
		{
			switch(mQueueSize)
			{
			case 0: mQueue = new LinkedBlockingQueue<Transaction>(); break; // unlimited
			case 1: mQueue = new SynchronousQueue<Transaction>(); break;
			default: mQueue = new ArrayBlockingQueue<Transaction>(mQueueSize); break;
			}
			
			mTrxConsumers = new TransactionConsumer[mThreadCount];
			mTrxConsumerThreads = new Thread[mThreadCount];
			// Created before any consumer so each consumer constructor can increment it once
			// connected; when it is null the constructor skips the increment.
			mTrxConsumerThreadCount = new AtomicInteger();
			
			// create consumer instances and threads
			for (int i = 0; i < mThreadCount; i++)
			{
				mTrxConsumers[i] = new TransactionConsumer(mTrxStreamWriterModel.copy(), mTrxStreamReaderModel == null ? null : mTrxStreamReaderModel.copy(), i);
				// The thread name carries the plugin name and the same index the consumer uses in
				// its log messages.
				mTrxConsumerThreads[i] = new Thread(mTrxConsumers[i], "[" + getName() + "] TransactionConsumer(" + i + ")");
			}
			
			// start all the threads
			for (int i = 0; i < mThreadCount; i++)
			{
				// Every consumer is connected before any thread starts, so a connect failure in
				// the first loop leaves no started thread behind.
				mTrxConsumerThreads[i].start();
			}
		}
	}
	
	protected abstract TransactionWriter createTrxStreamWriter(PluginConfiguration configuration) throws ConfigurationException;
	
	protected abstract TransactionReader createTrxStreamReader(PluginConfiguration configuration) throws ConfigurationException;
	
	@Override
	public Void onProcess(Transaction trx) throws CheckedPluginException, InterruptedException
	{
		// check if write transaction
		if (!mTrxStreamWriterModel.doWrite(trx))
		{
			// Transactions that the writer does not accept are skipped without touching the
			// socket.
			return null;
		}
		
		try
		{
			if (mTrxConsumer != null)
			{
				// The lock makes direct-mode callers take turns on the single shared connection;
				// lockInterruptibly lets a waiting caller be interrupted.
				if (!mMultiInstance)
				{
					mLock.lockInterruptibly();
				}
				try
				{
					mTrxConsumer.consume(trx);
				}
				finally
				{
					if (!mMultiInstance)
					{
						mLock.unlock();
					}
				}
			}
			else
			{
				// Each consumer thread decrements the count in its finally block; at 0 no thread
				// would ever take the entry, so the transaction is failed instead.
				if (mTrxConsumerThreadCount.get() == 0)
				{
					throw new CheckedPluginException("no consumer thread running");
				}
				
				// put blocks while the bounded queue is full, or for a SynchronousQueue until a
				// consumer takes the entry; only a read-only copy is queued, never the caller's
				// transaction.
				mQueue.put(trx.copy(Transaction.CopyStrategy.READ_ONLY));
			}
		}
		catch (CheckedPluginException e)
		{
			// Consumer failures are reported through handleError and onProcess returns normally;
			// an InterruptedException still propagates.
			handleError(trx, e.getMessage());
		}
		
		return null;
	}
	
	@Override
	public void terminate()
	{
		super.terminate();
		
		// Without MultiInstance only the model owns consumers and connections, so copies return
		// here and do not close connections the model still uses.
		if (!mMultiInstance && (this != mModel))
		{
			return;
		}
		
		if (mTrxConsumer != null)
		{
			// Flagging shutdown first wakes the consumer from any reconnect wait and stops further
			// connect attempts before its connection is closed.
			mTrxConsumer.interrupt();
			mTrxConsumer.terminate();
		}
		
		if (mTrxConsumerThreads != null)
		{
			logDebug("terminate threads, processing the last " + mQueue.size() + " queue entries...");
			// One task per consumer lets the shutdown timeouts run in parallel rather than one
			// after another: 4 threads with a 60 s timeout are forced after about 60 s, not 240 s.
			final ExecutorService executor = Executors.newFixedThreadPool(mThreadCount);
			final List<Future<?>> futures = new ArrayList<Future<?>>(mThreadCount);
			
			// submit tasks
			for (int i = 0; i < mThreadCount; i++)
			{
				final int index = i;
				futures.add(executor.submit(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							if (mTrxConsumers[index] == null)
							{
								return; // consumer was never created
							}
							// Order matters: the flag stops reconnects, the thread interrupt makes
							// take() throw so the thread drains the queue, the timed join allows
							// draining, terminate() closes the socket so a thread stuck in I/O
							// fails out, and the last join waits for the exit. A timeout of 0
							// makes the first join wait without limit.
							mTrxConsumers[index].interrupt(); // mark thread as interrupted
							mTrxConsumerThreads[index].interrupt(); // stop blocking queue reads
							mTrxConsumerThreads[index].join(mQueueShutdownTimeout); // waiting for termination
							mTrxConsumers[index].terminate(); // terminate forced if thread did not finish in time
							mTrxConsumerThreads[index].join(); // wait until thread is finished
						}
						catch (InterruptedException e)
						{
							logError("failed terminating thread " + mTrxConsumerThreads[index].getName() + ": interrupted");
						}
					}
				}));
			}
			
			// calling Future.get() waits for task to complete
			for (int i = 0; i < mThreadCount; i++)
			{
				try
				{
					// Each get() waits for one consumer's shutdown task; a failure is logged under
					// that consumer thread's name.
					futures.get(i).get(); // [ INTERRUPTED ] - may be ignored
				}
				catch (ExecutionException e)
				{
					logError("failed terminating thread " + mTrxConsumerThreads[i].getName() + ": " + SysTool.getStackTrace(e.getCause()));
				}
				catch (InterruptedException e)
				{
					// ignore
				}
			}
			// All tasks have finished by now, so awaitTermination only waits for the pool threads
			// to exit; its limit is effectively unbounded.
			executor.shutdown();
			try
			{
				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			}
			catch (InterruptedException e)
			{
				// ignore
			}
		}
	}
	
	/**
	 * Owns one connection and is used either directly in direct mode or as the run loop of a queue
	 * thread. Its monitor guards connect, reconnect and interrupt(), which is how interrupt() can
	 * wake a wait between connect attempts.
	 */
	private class TransactionConsumer implements Runnable
	{
		private final TransactionWriter mTrxWriter;
		private final TransactionReader mTrxReader;
		private final int mIndex;
		
		/**
		 * Volatile because reconnects replace it and terminate() can run on the shutdown
		 * executor's thread while consume runs on the consumer's thread.
		 */
		private volatile SocketWrapper mSocketWrapper;
		/**
		 * Set by interrupt(); read under the consumer's monitor in connectWithRetry.
		 */
		private boolean mIsShutdown;
		
		/**
		 * Connects at once; with reconnect enabled and ReconnectAttempts 0 this blocks until a
		 * connection succeeds or the thread is interrupted.
		 */
		@SuppressWarnings("synthetic-access")
		private TransactionConsumer(TransactionWriter trxWriter, TransactionReader trxReader, int index) throws IOException, InterruptedException // [ INTERRUPTED ]
		{
			mTrxWriter = trxWriter;
			mTrxReader = trxReader;
			mIndex = index;
			connectWithRetry();
			if (mTrxConsumerThreadCount != null)
			{
				mTrxConsumerThreadCount.incrementAndGet();
			}
		}
		
		@SuppressWarnings("synthetic-access")
		@Override
		public void run()
		{
			Transaction trx = null;
			try
			{
				for (;;)
				{
					trx = mQueue.take(); // [ INTERRUPTED ]
					try
					{
						consume(trx);
					}
					catch (CheckedPluginException e)
					{
						logError(trx, "error in thread (" + mIndex + "): " + e.getMessage());
					}
					// Cleared after each send so the interrupt handler can tell whether a taken
					// transaction is still unsent.
					trx = null;
				}
			}
			catch (InterruptedException e)
			{
				logDebug("thread (" + mIndex + ") interrupted");
				// A transaction whose send was interrupted part way is sent once more so it is not
				// lost; the InterruptedException has already cleared the thread's interrupt
				// status, so blocking I/O can proceed.
				if (trx != null) // [ INTERRUPTED ]
				{
					try
					{
						consume(trx);
					}
					catch (CheckedPluginException e1)
					{
						logError(trx, "error in thread (" + mIndex + "): " + e1.getMessage());
					}
					catch (InterruptedException e1) // [ INTERRUPTED ]
					{
						logError(trx, "error in thread (" + mIndex + "): interrupted");
					}
				}
				// Drains what is left with non-blocking poll; other consumers drain at the same
				// time, and each entry is removed by only one of them.
				while ((trx = mQueue.poll()) != null)
				{
					try
					{
						consume(trx);
					}
					catch (CheckedPluginException e1)
					{
						logError(trx, "error in thread (" + mIndex + "): " + e1.getMessage());
					}
					catch (InterruptedException e1) // [ INTERRUPTED ]
					{
						logError(trx, "error in thread (" + mIndex + "): interrupted");
					}
				}
			}
			finally
			{
				logDebug("thread (" + mIndex + ") terminating");
				// Runs on every exit of the thread, including unexpected exceptions, so onProcess
				// stops enqueuing once the last thread is gone.
				mTrxConsumerThreadCount.decrementAndGet();
				
				terminate();
			}
		}
		
		/**
		 * Sends a single transaction to the socket and reads a response.
		 * @throws CheckedPluginException if the transaction could not be written to the socket
		 * @throws InterruptedException
		 */
		@SuppressWarnings("synthetic-access")
		private void consume(Transaction trx) throws CheckedPluginException, InterruptedException
		{
			// A null wrapper means an earlier reconnect failed or reconnect is off; the
			// transaction fails here without a new connect attempt.
			if (mSocketWrapper == null)
			{
				throw new CheckedPluginException("could not write transaction to socket because of: no socket connection and no reconnect enabled");
			}
			// Each pass is one full send attempt. It repeats only after an IOException followed by
			// a successful reconnect, and otherwise returns or throws.
			for (;;) // retry after a successful reconnect
			{
				Object noResponse = trx.getProperty(CFG_NO_RESPONSE);
				try
				{
					// In no-response mode the monitor thread may have seen end of stream or an
					// error; rethrowing it here sends a dead connection down the reconnect path
					// before anything is written.
					mSocketWrapper.check(); // check socket is still connected
					try
					{
						mTrxWriter.write(mSocketWrapper.mOutputStream, trx);
					}
					catch (DataFormatException e) // do not reconnect
					{
						// Formatting errors fail only this transaction; the connection is kept.
						throw new CheckedPluginException("could not write transaction to socket because of: " + e.getMessage());
					}
					// A response is read only when a reader exists and the transaction has not set
					// NoResponse to TRUE itself.
					if (mTrxReader != null && !Boolean.TRUE.equals(trx.getProperty(CFG_NO_RESPONSE)))
					{
						// Without this flush, buffered request bytes might never reach the peer,
						// and the read below would wait for a response.
						mSocketWrapper.mOutputStream.flush(); // manual flush required (service flush only fires if a response is sent)
						// Skips messages the reader reports as ignored and stops at the first
						// accepted response.
						for(;;)
						{
							try
							{
								mTrxReader.read(mSocketWrapper.mInputStream, trx);
								break;
							}
							catch (IgnoredMessageTypeException e) // do not reconnect
							{
								logDebug(trx, "ignore received message: " + e.getMessage());
							}
							catch (DataFormatException e) // do not reconnect
							{
								throw new CheckedPluginException("could not read response from socket because of: " + e.getMessage());
							}
						}
					}
					logDebug(trx, "successfully write to/read from socket");
					return;
				}
				catch (IOException e)
				{
					try
					{
						// After a successful reconnect the loop resends the same transaction on
						// the new connection; with reconnect off the original IOException is
						// rethrown and converted below.
						reconnectWithRetry(e);
						// connectWithRetry can return without a connection when the consumer has
						// been shut down.
						if (mSocketWrapper == null)
						{
							throw new CheckedPluginException("could not write to/read from socket because of: no socket connection");
						}
					}
					catch (EOFException e1)
					{
						throw new CheckedPluginException("could not write to/read from socket because of: EOF");
					}
					catch (IOException e1)
					{
						throw new CheckedPluginException("could not write to/read from socket because of: " + e1.getMessage());
					}
				}
				finally
				{
					// Restores the property to the value read at the start of this attempt, so a
					// change made while writing or reading does not carry into a retry or back to
					// the caller.
					trx.setProperty(CFG_NO_RESPONSE, noResponse); // request/response mode
				}
			}
		}
		
		/**
		 * Must be synchronized to be called by multiple threads.
		 */
		@SuppressWarnings("synthetic-access")
		private synchronized void reconnectWithRetry(IOException e) throws IOException, InterruptedException // [ INTERRUPTED ]
		{
			if (mReconnectEnabled)
			{
				logError("lost connection to socket because of: " + (e instanceof EOFException ? "EOF" : e.getMessage()));
			}
			
			// close socket
			if (mSocketWrapper != null)
			{
				// The connection count is decremented only when a wrapper actually existed, so
				// repeated failures do not count the same connection twice.
				logInfo("disconnected from '" + mHost + ":" + mPort + "', now " + mTrxConnectionCount.decrementAndGet() + " connections");
				mSocketWrapper.close();
				mSocketWrapper = null;
			}
			
			// reconnect
			if (!mReconnectEnabled)
			{
				// With reconnect off, the old connection is still closed before the original
				// exception is rethrown, so the next consume fails fast on the null wrapper.
				throw e; // no reconnect enabled: fail immediately
			}
			connectWithRetry();
		}
		
		/**
		 * Must be synchronized to be called by multiple threads.
		 */
		@SuppressWarnings("synthetic-access")
		private synchronized void connectWithRetry() throws IOException, InterruptedException // [ INTERRUPTED ]
		{
			// ReconnectAttempts 3 allows i = 0, 1 and 2, while 0 leaves only the wrapper and
			// shutdown checks, so attempts repeat until connected or shut down. The i == 0 term
			// guarantees one attempt, and an existing connection skips the loop entirely.
			for (int i = 0; mSocketWrapper == null && !mIsShutdown && (i == 0 || i < mReconnectAttempts || mReconnectAttempts == 0); i++)
			{
				// connect to socket
				Socket socket = null;
				try
				{
					socket = mUseSsl ?
							SSLSocketFactory.getDefault().createSocket(mHost, mPort, mBindAddress, 0) :
							new Socket(mHost, mPort, mBindAddress, 0);
					if (mUseSsl)
					{
						SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
						// HTTPS endpoint identification checks the server certificate against
						// mHost; starting the handshake here makes certificate or protocol
						// failures surface as an IOException inside this try, where they count as
						// a failed attempt.
						sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
						((SSLSocket) socket).setSSLParameters(sslParameters);
						((SSLSocket) socket).startHandshake();
					}
					// Options are applied before the wrapper exists, so the monitor's reads
					// already run under the configured SO_TIMEOUT.
					setSocketOptions(socket);
					// The monitor is created only when there is no reader, because in
					// request/response mode a second reader on the input stream would take
					// response bytes.
					mSocketWrapper = new SocketWrapper(socket, mTrxReader == null);
					// The prefix is written once for every new connection, including after each
					// reconnect.
					mTrxWriter.writePrefix(mSocketWrapper.mOutputStream);
					logInfo("successfully connected to '" + mHost + ":" + mPort + "', now " + mTrxConnectionCount.incrementAndGet() + " connections");
				}
				catch (IOException e)
				{
					// Failure is final on shutdown, with reconnect off, or on the last allowed
					// attempt: with ReconnectAttempts 3 a failure at i = 2 throws.
					if (mIsShutdown || !mReconnectEnabled || (i >= mReconnectAttempts - 1 && mReconnectAttempts > 0))
					{
						throw new IOException("could not connect to '" + mHost + ":" + mPort + "' because of: " + e.getMessage());
					}
					
					logError("could not connect to '" + mHost + ":" + mPort + "' because of: " + e.getMessage());
					
					// The deadline is fixed before waiting, so an early or spurious wakeup waits
					// only for the remaining time.
					long waitUntil = System.currentTimeMillis() + mReconnectInterval; // must be before 'wait'
					// The loop ends once the remaining time reaches 0 or less, so wait(0), which
					// would block until notified, is never called; an interval of 0 skips waiting.
					for (long wT = mReconnectInterval; wT > 0; wT = waitUntil - System.currentTimeMillis() - 1)
					{
						// wait releases the consumer's monitor, which lets interrupt() acquire it
						// and notify.
						wait(wT);
						if (mIsShutdown)
						{
							throw new IOException("could not connect to '" + mHost + ":" + mPort + "' because of: " + e.getMessage());
						}
					}
				}
				finally
				{
					// A socket that was opened but never wrapped, for example after a failed
					// handshake or option change, is closed here; once the wrapper exists, the
					// wrapper owns the socket.
					if (mSocketWrapper == null && socket != null)
					{
						try
						{
							socket.close();
						}
						catch (IOException e)
						{
							logError("could not close socket because of: " + e.getMessage());
						}
					}
				}
			}
		}
		
		/**
		 * Each option changes only when configured and different from the current value; the value
		 * is read back afterwards because the platform may adjust or refuse it, notably buffer
		 * sizes.
		 */
		private void setSocketOptions(Socket socket) throws SocketException
		{
			// TCP_NODELAY
			if (mTcpNoDelay != null)
			{
				boolean currTcpNoDelay = socket.getTcpNoDelay();
				if (mTcpNoDelay != currTcpNoDelay)
				{
					socket.setTcpNoDelay(mTcpNoDelay);
					if (mTcpNoDelay != socket.getTcpNoDelay())
					{
						logError("cannot change TCP_NODELAY from " + currTcpNoDelay + " to " + mTcpNoDelay);
					}
					else
					{
						logInfo("changed TCP_NODELAY from " + currTcpNoDelay + " to " + mTcpNoDelay);
					}
				}
			}
			
			// SO_TIMEOUT
			if (mSocketTimeout != null)
			{
				// Example: 30000 against a current 0 logs a change from infinite to 30s.
				int currSocketTimeout = socket.getSoTimeout();
				if (mSocketTimeout != currSocketTimeout)
				{
					socket.setSoTimeout(mSocketTimeout);
					if (mSocketTimeout != socket.getSoTimeout())
					{
						logError("cannot change SO_TIMEOUT from " + (currSocketTimeout == 0 ? "infinite" : (currSocketTimeout / 1000) + "s") + " to " + (mSocketTimeout == 0 ? "infinite" : (mSocketTimeout / 1000) + "s"));
					}
					else
					{
						logInfo("changed SO_TIMEOUT from " + (currSocketTimeout == 0 ? "infinite" : (currSocketTimeout / 1000) + "s") + " to " + (mSocketTimeout == 0 ? "infinite" : (mSocketTimeout / 1000) + "s"));
					}
				}
			}
			
			// SO_RCVBUF
			if (mInputBuffer != null)
			{
				int currInputBuffer = socket.getReceiveBufferSize();
				if (mInputBuffer != currInputBuffer)
				{
					socket.setReceiveBufferSize(mInputBuffer);
					if (mInputBuffer != socket.getReceiveBufferSize())
					{
						logError("cannot change SO_RCVBUF from " + currInputBuffer + " to " + mInputBuffer);
					}
					else
					{
						logInfo("changed SO_RCVBUF from " + currInputBuffer + " to " + mInputBuffer);
					}
				}
			}
	
			// SO_SNDBUF
			if (mOutputBuffer != null)
			{
				int currOutputBuffer = socket.getSendBufferSize();
				if (mOutputBuffer != currOutputBuffer)
				{
					socket.setSendBufferSize(mOutputBuffer);
					if (mOutputBuffer != socket.getSendBufferSize())
					{
						logError("cannot change SO_SNDBUF from " + currOutputBuffer + " to " + mOutputBuffer);
					}
					else
					{
						logInfo("changed SO_SNDBUF from " + currOutputBuffer + " to " + mOutputBuffer);
					}
				}
			}
	
			// SO_KEEPALIVE
			if (mKeepAlive != null)
			{
				boolean currKeepAlive = socket.getKeepAlive();
				if (mKeepAlive != currKeepAlive)
				{
					socket.setKeepAlive(mKeepAlive);
					if (mKeepAlive != socket.getKeepAlive())
					{
						logError("cannot change SO_KEEPALIVE from " + currKeepAlive + " to " + mKeepAlive);
					}
					else
					{
						logInfo("changed SO_KEEPALIVE from " + currKeepAlive + " to " + mKeepAlive);
					}
				}
			}
		}
		
		/**
		 * Stops waiting for the retry interval if waiting.
		 */
		private synchronized void interrupt()
		{
			// Uses the same monitor that connectWithRetry waits on, so notifyAll ends the interval
			// wait, and the waiting loop then throws.
			mIsShutdown = true;
			notifyAll();
		}
		
		/**
		 * Called by all consumer threads when calling plugin terminate.
		 */
		@SuppressWarnings("synthetic-access")
		private void terminate()
		{
			// Can be reached more than once, from run's finally and from the shutdown task;
			// clearing the wrapper below makes a later call return here.
			if (mSocketWrapper == null)
			{
				return;
			}
			
			try
			{
				if (!mSocketWrapper.mSocket.isClosed())
				{
					// send the writer's postfix and the optional EOT byte before closing the output
					mTrxWriter.writePostfix(mSocketWrapper.mOutputStream);
					if (mEotByte != null)
					{
						mSocketWrapper.mOutputStream.write(mEotByte);
						mSocketWrapper.mOutputStream.flush();
					}
					try
					{
						// Shutting down output after the last bytes lets the peer see end of
						// stream before the socket closes.
						mSocketWrapper.mSocket.shutdownOutput();
					}
					catch (UnsupportedOperationException e) {} // not supported by SSL sockets
				}
			}
			catch (EOFException e)
			{
				logError("could not close socket output stream because of: EOF");
			}
			catch (IOException e)
			{
				logError("could not close socket output stream because of: " + e.getMessage());
			}
			finally
			{
				try
				{
					// Runs even when writing the postfix or end byte failed, so the socket, dump
					// streams and monitor are always released.
					mSocketWrapper.close();
				}
				catch (InterruptedException e) // [ INTERRUPTED ]
				{
					logError("waiting for SocketWrapper to close has been interrupted");
				}
				mSocketWrapper = null;
				logInfo("disconnected from '" + mHost + ":" + mPort + "', now " + mTrxConnectionCount.decrementAndGet() + " connections");
			}
		}
	}
	
	/**
	 * Bundles a socket with its possibly dumping streams and optional monitor, so that close()
	 * releases all of them together.
	 */
	private class SocketWrapper
	{
		private final Socket mSocket;
		private final InputStream mInputStream;
		private final OutputStream mOutputStream;
		private final OutputStream mRequestDumpStream;
		private final OutputStream mResponseDumpStream;
		private final SocketMonitorThread mSocketMonitor;
		
		@SuppressWarnings("synthetic-access")
		private SocketWrapper(Socket socket, boolean checkConnection) throws IOException, InterruptedException // [ INTERRUPTED ]
		{
			boolean isInitialized = false;
			try
			{
				mSocket = socket;
				mRequestDumpStream = createDumpStream(mRequestDumpFile);
				mResponseDumpStream = createDumpStream(mResponseDumpFile);
				// With dumping on, reads and writes go through wrappers that also pass the bytes
				// to the dump stream.
				mInputStream = mResponseDumpStream == null ? mSocket.getInputStream() : new DumpingInputStream(getName(), mSocket.getInputStream(), mResponseDumpStream);
				mOutputStream = mRequestDumpStream == null ? mSocket.getOutputStream() : new DumpingOutputStream(getName(), mSocket.getOutputStream(), mRequestDumpStream);
				mSocketMonitor = checkConnection ? new SocketMonitorThread(mInputStream) : null; // Socket.isClosed()/Socket.isConnected() do not detect if side is really closed at remote side
				if (mSocketMonitor != null)
				{
					mSocketMonitor.start();
				}
				isInitialized = true;
			}
			finally
			{
				// A failure during setup closes whatever was already opened, including the socket
				// passed in.
				if (!isInitialized)
				{
					close();
				}
			}
		}
		
		private void check() throws IOException
		{
			if (mSocketMonitor != null)
			{
				IOException e = mSocketMonitor.mException;
				if (e != null)
				{
					throw e;
				}
			}
		}
		
		/**
		 * Creates an output stream to dump all data read from or written to the socket.
		 */
		@SuppressWarnings("synthetic-access")
		private OutputStream createDumpStream(File file)
		{
			// Returns null when no file is configured, when tracing is off, or when the file
			// cannot be opened, and the connection then works without dumping.
			if (file != null && isTraceEnabled())
			{
				// Locks on the shared File instance, so consumers creating dump files at the same
				// time do the free-file lookup and creation one after another.
				synchronized(file)
				{
					try
					{
						return new BufferedOutputStream(new FileOutputStream(SysTool.getNextFreeFile(file)));
					}
					catch (IOException e)
					{
						logError("could not create dump file for request: " + e.getMessage());
						return null;
					}
				}
			}
			else
			{
				return null;
			}
		}
		
		@SuppressWarnings("synthetic-access")
		private void close() throws InterruptedException // [ INTERRUPTED ]
		{
			if (mSocket != null)
			{
				try
				{
					mSocket.close();
				}
				catch (IOException e)
				{
					logError("could not close socket because of: " + e.getMessage());
				}
			}
			if (mRequestDumpStream != null)
			{
				try
				{
					mRequestDumpStream.close();
				}
				catch (IOException e)
				{
					logError("could not close request dump stream because of: " + e.getMessage());
				}
			}
			if (mResponseDumpStream != null)
			{
				try
				{
					mResponseDumpStream.close();
				}
				catch (IOException e)
				{
					logError("could not close response dump stream because of: " + e.getMessage());
				}
			}
			// The socket is closed first, which ends the monitor's blocking read, so this join can
			// return.
			if (mSocketMonitor != null)
			{
				mSocketMonitor.interrupt();
				mSocketMonitor.join();
			}
		}
	}
	
	/**
	 * Watches the input stream of a connection that expects no responses, reading and discarding
	 * bytes only to notice when the peer has closed.
	 */
	private static class SocketMonitorThread extends Thread
	{
		private final InputStream mInputStream;
		
		/**
		 * Volatile because the monitor thread writes it and check() reads it on the consumer
		 * thread.
		 */
		private volatile IOException mException;
		
		private SocketMonitorThread(InputStream inputStream)
		{
			mInputStream = inputStream;
		}
		
		@Override
		public void run()
		{
			try
			{
				for (;;)
				{
					try
					{
						while (mInputStream.read() != -1); // blocking, wait for next byte (one byte peek required to detect if EOF is reached)
						// read() returned -1, meaning end of stream; this is turned into an
						// IOException below.
						break;
					}
					catch (SocketTimeoutException e) {} // no data within the socket timeout, keep waiting
				}
				throw new IOException("socket closed");
			}
			catch (IOException e)
			{
				// Any failure, including the socket being closed by close(), is recorded and the
				// thread ends; check() then fails the next send so consume reconnects.
				mException = e;
			}
		}
	}
}
