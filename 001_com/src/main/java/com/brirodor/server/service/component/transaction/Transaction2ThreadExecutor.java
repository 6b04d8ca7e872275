package com.brirodor.server.service.component.transaction;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link Component} that processes {@link Transaction}s in a thread, along with the
 * {@link Component} child tree, as opposed to directly processing the
 * {@link Transaction}s. This implementation uses a {@link ThreadPoolExecutor} with a fixed
 * number of threads to process the {@link Transaction}s.
 * 
 */
public class Transaction2ThreadExecutor extends AbstractComponent<Transaction, Transaction> {

	/**
	 * Size of the {@link Transaction} queue of the thread pool.
	 */
	private final int mQueueSize;

	/**
	 * Number of request {@link Thread}s. Must be > 0.
	 */
	private final int mThreadCount;

	/** ThreadPool which executes the transactions. */
	private ThreadPoolExecutor mThreadPool;

	/** List of copies of mChild (needed to pass properties and interrupts). */
	private Vector<Component<?, ?, ?>> mChildCopies;

	/** Thread ID counter used for the thread names. */
	private final AtomicInteger mThreadId = new AtomicInteger();

	/**
	 * {@link ComponentException}, If exception occurred while processing a {@link Transaction}.
	 */
	private AtomicReference<ComponentException> mException;

	/**
	 * Creates a new {@link Transaction2ThreadExecutor}.
	 * 
	 * @param configuration {@link Configuration} for this {@link Component}.
	 * @param threadCount Number of threads, must be a positive integer.
	 * @param queueSize Size of the transaction queue, must be a positive integer.
	 * @param child Child {@link Component}.
	 * @throws ConfigurationException If one of the configuration parameters is incorrect.
	 */
	public Transaction2ThreadExecutor(final Configuration configuration,
									  final Double threadCount,
									  final Double queueSize,
									  final Component<Transaction, ?, ?> child)
									  throws ConfigurationException {
		super(configuration, child);

		this.mThreadCount = threadCount.intValue();
		// Values must be whole and positive: 2.5 gives intValue 2, which differs from 2.5 and is
		// rejected.
		if (this.mThreadCount != threadCount.doubleValue() || mThreadCount <= 0) {

			throw new ConfigurationException("[Transaction2ThreadExecutor] invalid number of threads: "
					+ threadCount);
		}

		this.mQueueSize = queueSize.intValue();
		if (this.mQueueSize != queueSize.doubleValue() || mQueueSize <= 0) {

			throw new ConfigurationException("[Transaction2ThreadExecutor] invalid queue size: "
					+ queueSize);
		}
	}

	/**
	 * Creates the thread pool and starts all of its threads.
	 */
	@Override
	public void start() {

		mException = new AtomicReference<ComponentException>();
		mChildCopies = new Vector<Component<?, ?, ?>>(mThreadCount);

		// Core and maximum size are equal, so the pool never grows beyond mThreadCount and the
		// zero keep-alive never retires a thread. The queue's blocking offer makes execute wait
		// rather than reject when the queue is full.
		mThreadPool = new ThreadPoolExecutor(mThreadCount, mThreadCount, 0, TimeUnit.SECONDS,
				new RunnableArrayBlockingQueue(mQueueSize), new RequestThreadFactory());

		// Pre-provision running threads
		mThreadPool.prestartAllCoreThreads();
	}

	/**
	 * @see com.brirodor.server.service.component.core.AbstractComponent#handleProperty(Object,
	 *      Object)
	 */
	@Override
	public void handleProperty(final Object property,
							   final Object value) throws ComponentException {

		super.handleProperty(property, value);

		if (mChildCopies != null) {

			// Iterates a snapshot, because pool threads add and remove their copies concurrently.
			for (Component<?, ?, ?> child : mChildCopies.toArray(new Component<?, ?, ?>[0])) {
				child.handleProperty(property, value);
			}
		}
	}

	/**
	 * Processes a {@link Transaction}. An exception that occured while processing an earlier
	 * {@link Transaction} in the thread pool is thrown here.
	 * 
	 * @param transaction {@link Transaction} containing the request.
	 * @throws ComponentException Exception that occured while processing the {@link Transaction}.
	 */
	@Override
	public void request(final Transaction transaction) throws ComponentException {
		// Clears the stored exception, so an earlier failure is thrown to exactly one caller.
		ComponentException exception = mException.getAndSet(null);
		if (exception != null) {

			throw exception;
		} else if (mThreadPool.getPoolSize() == 0) {

			// No pool thread could be started, so nothing would ever take a queued transaction.
			throw new ComponentException("no transaction processing thread running");
		}

		try {

			mThreadPool.execute(new RequestRunnable(transaction));
		} catch (RejectedExecutionException e) {

			// Reached when the pool is shut down or the blocking offer was interrupted.
			throw new ComponentException("thread queue is full or interrupted");
		}
	}

	/**
	 * Method needed as the request method may be executed from multiple {@link Thread}s in
	 * parallel.
	 * 
	 * @param transaction {@link Transaction} containing the response.
	 * @throws ComponentException If processing/sending the response failed.
	 */
	@Override
	public void response(final Transaction transaction) throws ComponentException {

		// Pool threads respond concurrently; the parent is locked so only one runs its response at
		// a time.
		synchronized (mParent) {

			mParent.response(transaction);
		}
	}

	/**
	 * Finishes this {@link Component}.
	 * 
	 * @throws ComponentException If finishing of the child {@link Component}s fails or if an
	 *             exception occured while processing a {@link Transaction}.
	 */
	@Override
	public void finish() throws ComponentException {

		try {

			if (mThreadPool != null) {

				// shutdown runs the queued tasks to completion; the wait is effectively unbounded.
				mThreadPool.shutdown();
				try {

					mThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
				} catch (InterruptedException e) {

					// Report the interrupt as exception of this finish call.
					mException.set(new InterruptedComponentException());
				}

				// Re-create the shutdown pool again
				mThreadPool = new ThreadPoolExecutor(mThreadPool.getCorePoolSize(),
						mThreadPool.getMaximumPoolSize(),
						mThreadPool.getKeepAliveTime(TimeUnit.SECONDS),
						TimeUnit.SECONDS,
						new RunnableArrayBlockingQueue(mQueueSize),
						new RequestThreadFactory());

				mThreadPool.prestartAllCoreThreads();
			}

			super.finish();
			// mException is null when start() never ran.
			final ComponentException exception = mException == null ? null : mException.get();
			if (exception != null) {

				throw exception;
			}
		} finally {

			if (mException != null) {
				// Remove exception so that further transactions can still be
				// processed.
				mException.set(null);
			}
		}
	}

	/**
	 * Interrupts the current operation. This method is supposed to be called from a separate
	 * {@link Thread}.
	 */
	@Override
	public void interrupt() {
		super.interrupt();

		if (mChildCopies != null) {

			for (Component<?, ?, ?> child : mChildCopies.toArray(new Component<?, ?, ?>[0])) {

				child.interrupt();
			}
		}
	}

	/** Terminates this {@link Component}. */
	@Override
	public void terminate() {

		try {

			if (mThreadPool != null) {

				// shutdownNow interrupts the workers and drops tasks still queued, so those
				// transactions are never processed.
				mThreadPool.shutdownNow();
				try {

					mThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
				} catch (InterruptedException e) {

					// Nothing more can be done in this state.
					log(LogLevel.ERROR, "interrupted while terminating thread pool");
				}
			}
		} finally {

			super.terminate();
		}
	}

	private class RequestThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(final Runnable r) {

			try {

				// Each pool thread gets its own started child copy. Returning null on failure
				// makes the pool run without that worker.
				return new RequestThread(r, (Component) mChild.copy());
			} catch (ComponentException e) {

				log(LogLevel.ERROR,
						"could not start new transaction processing thread because of: "
								+ e.getMessage());
			} catch (InterruptedException e) {

				log(LogLevel.ERROR,
						"could not start new transaction processing thread because of interrupted");
			}

			return null;
		}
	}

	private class RequestRunnable implements Runnable {

		/**
		 * {@link Transaction} this runnable is about to process.
		 */
		private final Transaction mTrx;

		private RequestRunnable(final Transaction trx) {

			this.mTrx = trx;
		}

		@Override
		public void run() {

			try {

				// Pool threads come from RequestThreadFactory, so the current thread holds its own
				// child copy.
				final Component<Transaction, ?, ?> child = ((RequestThread) Thread.currentThread()).mChild;
				child.request(mTrx);
			} catch (ComponentException e) {

				// The first error wins and is thrown by the next request() or finish(). The failed
				// transaction is terminated.
				mException.compareAndSet(null, e);
				mTrx.terminate();
			} catch (Throwable t) {

				mException.compareAndSet(null, new ComponentException(SysTool.getStackTrace(t)));
				mTrx.terminate();
			}
		}
	}

	/**
	 * Thread of the thread pool that owns its own copy of the child {@link Component}.
	 */
	private class RequestThread extends Thread {

		/** Copied (independent) {@link #mChild} of the parent {@link Transaction2ThreadExecutor}. */
		private final Component<Transaction, ?, ?> mChild;

		/**
		 * Creates a new {@link RequestThread}. This method starts the {@link #mChild}
		 * {@link Component} and thus blocks until the {@link #mChild} {@link Component}
		 * returns.
		 * 
		 * @param r Runnable for invoking the mChild's request() method.
		 * @param child Copy of a configured {@link Component} that processes the
		 *            {@link Transaction}s.
		 * @throws ComponentException Exception that occured while starting the {@link #mChild}
		 *             {@link Component}.
		 * @throws InterruptedException If the {@link #start} method of {@link #mChild} {@link Component}
		 *             gets interrupted.
		 */
		private RequestThread(final Runnable r,
							  final Component<Transaction, ?, ?> child)
							  throws ComponentException, InterruptedException {

			// The pool's worker runnable is passed to Thread, so super.run() executes the worker
			// loop.
			super(r, "RequestThread-" + mThreadId.getAndIncrement());

			mChild = child;

			// Start mChild Component and block, until the components returns.
			mChild.start();

			// Registered only after a successful start, so properties and interrupts reach started
			// copies only.
			mChildCopies.add(mChild);
		}

		/**
		 * Runs the given {@link Runnable}. This method guarantees, that the {@link #mChild}
		 * {@link Component} is terminated regardless of any exception.
		 */
		@Override
		public void run() {

			try {

				super.run();
			} finally {

				// Runs when the worker loop ends, from shutdown or shutdownNow. The copy is
				// terminated and unregistered even if terminating fails.
				try {

					mChild.terminate();
				} finally {

					mChildCopies.remove(mChild);
				}
			}
		}
	}

	/**
	 * Queue whose offer blocks until space is available, so the pool never rejects a task
	 * because of a full queue.
	 */
	private static class RunnableArrayBlockingQueue extends
			ArrayBlockingQueue<Runnable> {

		RunnableArrayBlockingQueue(final int size) {
			super(size);
		}

		@Override
		public boolean offer(final Runnable runnable) {
			try {
				put(runnable);
				return true;
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
