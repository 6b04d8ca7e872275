package com.brirodor.server.service.component.transaction;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link Component} that processes {@link Transaction}s in a thread, along with the
 * {@link Component} child tree, as opposed to directly processing the
 * {@link Transaction}s.
 *
 */
public class Transaction2Thread extends AbstractComponent<Transaction, Transaction> {

    /** Component configuration parameter {@value}. */
    private final static String CFG_THREAD_COUNT = "ThreadCount";

    /** Component configuration parameter {@value}, required if {@link #CFG_THREAD_COUNT} > 0. */
    private final static String CFG_QUEUE_SIZE = "QueueSize";

    /** Default value for {@link #CFG_THREAD_COUNT}. */
    private final static int DEF_THREAD_COUNT = 0;

    /**
     * Size of the {@link Transaction} queue shared by all request {@link Thread}s. Is 1, if
     * {@link #mThreadCount} == 0.
     */
    private final int mQueueSize;

    /**
     * Number of request {@link Thread}s. If 0, requests are directly processed by the
     * {@link #mChild}.
     */
    private final int mThreadCount;

    /** Threads that process {@link Transaction}s, only created if {@link #mThreadCount} > 0. */
    private RequestThread[] mThreads;

    /** Number of alive threads. Must be > 0 to request a {@link Transaction}. */
    private AtomicInteger mAliveThreads;

    /**
     * Queue to pass new {@link Transaction}s to a {@link RequestThread}. Only created, if
     * {@link #mThreadCount} > 0.
     */
    private BlockingQueue<Transaction> mQueue;

    /**
     * Lock object that finish() waits on and that is notified by the last processed
     * transaction. Only created, if {@link #mThreadCount} > 0.
     */
    private Object mFinishingLock;

    /** Flag indicating, that the component is in finishing state. */
    private AtomicBoolean mFinishing;

    /**
     * {@link ComponentException}, If exception occured while processing a {@link Transaction}. Only
     * created, if {@link #mThreadCount} > 0.
     */
    private AtomicReference<ComponentException> mException;

    /**
     * Number of queued transactions that have not been processed yet. Incremented by the
     * requesting thread and decremented by the request threads. Only created, if
     * {@link #mThreadCount} > 0.
     */
    private AtomicInteger mQueueCount;

    /**
     * Creates a new {@link Transaction2Thread}.
     *
     * @param configuration {@link Configuration} for this {@link Component}.
     * @param child Child {@link Component}.
     * @throws ConfigurationException If one of the configuration parameters is incorrect.
     */
    public Transaction2Thread(final Configuration configuration,
                              final Component<Transaction, ?, ?> child) throws ConfigurationException {
        super(configuration, child);

        // Zero threads means transactions go straight to mChild on the caller's thread; negative
        // counts are rejected.
        if ((mThreadCount = configuration.getValue(CFG_THREAD_COUNT, DEF_THREAD_COUNT)) < 0) {
            throw new ConfigurationException("invalid " + configuration.getParameter(
                    CFG_THREAD_COUNT) + ": " + mThreadCount);
        }

        // QueueSize is read and required only when threads are configured. With zero threads it is
        // fixed at 1, so the check below always passes.
        mQueueSize = mThreadCount == 0 ? 1 :
                     configuration.getRequiredIntValue(CFG_QUEUE_SIZE);

        if (mQueueSize <= 0) {
            throw new ConfigurationException("invalid " + configuration.getParameter(
                    CFG_QUEUE_SIZE) + ": " + mQueueSize);
        }
    }

    /**
     * Starts this {@link Transaction2Thread} component. Without threads the {@link #mChild} is
     * started directly, otherwise one started copy of the {@link #mChild} is created for each
     * request thread.
     *
     * @throws ComponentException If starting failed.
     * @throws InterruptedException If waiting for starting failed.
     */
    @Override
    public synchronized void start() throws ComponentException,
    InterruptedException {

        if (mThreadCount == 0) {

            mChild.start();
        } else {

            // All threaded state is created anew on each start. mAliveThreads must exist before
            // the RequestThread constructors run, because they increment it.
            mException = new AtomicReference<ComponentException>();
            mFinishingLock = new Object();
            mFinishing = new AtomicBoolean();
            mAliveThreads = new AtomicInteger();
            mQueueCount = new AtomicInteger();
            mQueue = new LinkedBlockingQueue<Transaction>(mQueueSize);

            mThreads = new RequestThread[mThreadCount];
            for (int i = 0; i < mThreadCount; i++) {

                // Each thread gets its own started copy of mChild. If a copy fails to start, the
                // exception leaves the remaining array slots null, which is why interrupt() and
                // terminate() skip null entries.
                mThreads[i] = new RequestThread(mLogPrefix + RequestThread.class.getSimpleName() +
                        "-" + i, (Component<Transaction, ?, ?>) mChild.copy());
            }
        }
    }

    /**
     * Sends the property to the {@link #mChild} and to the children of all request threads.
     *
     * @param property Property.
     * @param value Value.
     * @throws ComponentException If handling the property failed.
     */
    @Override
    public synchronized void handleProperty(final Object property,
                                            final Object value) throws ComponentException {

        super.handleProperty(property, value);

        if (mThreads != null) {

            for (RequestThread thread : mThreads) {

                // Entries are null when start() stopped part way.
                if (thread != null) {

                    thread.mRequestThreadChild.handleProperty(property, value);
                }
            }
        }
    }

    /**
     * Processes a {@link Transaction}. An exception that occured while processing an earlier
     * {@link Transaction} in a request thread is thrown here.
     *
     * @param transaction {@link Transaction} containing the request.
     * @throws ComponentException Exception that occured while processing the {@link Transaction}.
     */
    @Override
    public void request(final Transaction transaction) throws ComponentException {

        if (mThreadCount == 0) {

            mChild.request(transaction);
        } else {

            // getAndSet clears the stored exception, so an earlier failure is thrown to exactly
            // one caller.
            final ComponentException exception = mException.getAndSet(null);
            if (exception != null) {

                throw exception;
            } else if (mAliveThreads.get() == 0) {

                // No RequestThread is alive, so nothing would ever take a queued transaction from
                // the queue.
                throw new ComponentException("no transaction processing thread running");
            }

            try {

                // The counter is raised before put, so a worker's decrement can never run ahead of
                // it. finish() then never sees the count reach 0 while a transaction is still
                // pending.
                mQueueCount.incrementAndGet();
                // Blocks while the queue holds QueueSize entries, throttling the caller to the
                // workers' pace.
                mQueue.put(transaction);

            } catch (InterruptedException e) {

                // The transaction was not queued, so it is no longer counted.
                mQueueCount.decrementAndGet();
                throw new InterruptedComponentException();
            }
        }
    }

    /**
     * Forwards the response to the parent. With request threads this method may be called from
     * multiple threads simultaneously.
     *
     * @param transaction {@link Transaction} containing the response.
     * @throws ComponentException If processing/sending the response failed.
     */
    @Override
    public void response(final Transaction transaction) throws ComponentException {

        if (mThreadCount == 0) {

            mParent.response(transaction);
        } else {

            /*
             * The parent's response method must only be executed by a single thread at the same
             * time.
             */
            synchronized (mParent) {

                // Several request threads may respond at once; the parent is locked so only one
                // runs its response at a time.
                mParent.response(transaction);
            }
        }
    }

    /**
     * Finishes this {@link Component}.
     *
     * @throws ComponentException If finishing of the child {@link Component}s fails or if an
     *             exception occured while processing a {@link Transaction}.
     */
    @Override
    public synchronized void finish() throws ComponentException {

        // mFinishing exists only after a threaded start, so without threads finishing is delegated
        // directly.
        if (mFinishing == null) {

            super.finish();
        } else {

            // Workers notify only while holding this lock, and wait() releases it. A notify
            // therefore cannot slip in between the count check and the wait.
            synchronized (mFinishingLock) {

                assert mFinishing.get() == false;

                // Set before the count is checked, so any worker that finishes from now on takes
                // the notify path.
                mFinishing.set(true);

                try {

                    /*
                     * Only if configured to have at least one thread: wait until all queued
                     * transactions are processed, then finish the child of each thread.
                     */
                    if (mThreads != null) {

                        try {

                            // Loop, not a single wait, to survive spurious wakeups and to skip
                            // waiting when the queue is already drained.
                            while (mQueueCount.get() > 0 && mAliveThreads.get() > 0) {

                                mFinishingLock.wait();
                            }
                        } catch (InterruptedException e) {

                            // The interrupt stops only the waiting. The thread children below are
                            // still finished, and the interrupt is thrown at the end.
                            mException.set(new InterruptedComponentException());
                        }

                        for (RequestThread thread : mThreads) {

                            try {

                                thread.finish();
                            } catch (InterruptedComponentException e) {

                                // An interrupt overrides any earlier error; other errors are kept
                                // only if none is recorded yet, so the first one wins.
                                mException.set(e);
                            } catch (ComponentException e) {

                                /*
                                 * Set the exception if the mException variable is null, without
                                 * synchronizing the if.
                                 */
                                mException.compareAndSet(null, e);
                            }
                        }
                    }

                    try {

                        super.finish();
                    } catch (InterruptedComponentException e) {

                        mException.set(e);
                    } catch (ComponentException e) {

                        /*
                         * Set the exception if the mException variable is null, without
                         * synchronizing the if.
                         */
                        mException.compareAndSet(null, e);
                    }

                    // Thrown only after every child has been finished, so a single failure never
                    // leaves other children unfinished.
                    if (mException.get() != null) {

                        throw mException.get();
                    }
                } finally {

                    /* Remove exception so that further transactions can still be processed. */
                    mException.set(null);

                    // Reset in finally, even when throwing, so the next finish() passes the assert
                    // and workers stop trying to notify.
                    mFinishing.set(false);
                }
            }
        }
    }

    /**
     * Interrupts the current operation. This method is supposed to be called from a separate
     * {@link Thread}.
     */
    @Override
    public synchronized void interrupt() {

        super.interrupt();

        /*
         * Only if configured to have at least one thread, the child of each thread is interrupted
         * to return from blocking tasks.
         */
        if (mThreads != null) {

            for (RequestThread thread : mThreads) {

                // Entries are null when start() stopped part way.
                if (thread != null) {

                    thread.mRequestThreadChild.interrupt();
                }
            }
        }
    }

    /** Terminates this {@link Component}. */
    @Override
    public synchronized void terminate() {

        try {

            /* Only if the component was configured with threads... */
            if (mThreads != null) {

                /* ... interrupt all request threads and wait until they have ended. */
                for (Thread t : mThreads) {

                    if (t != null) {

                        // The interrupt makes the blocking take() in run() return. join() then
                        // waits for run's finally, which terminates that thread's child copy.
                        t.interrupt();
                        try {

                            t.join();
                        } catch (InterruptedException e) {

                            // The remaining threads are still interrupted and joined.
                            log(LogLevel.ERROR, "interrupted while terminating thread '" + t + "'");
                        }
                    }
                }

                // With mThreads null, handleProperty(), interrupt() and a repeated terminate() no
                // longer touch the threads.
                mThreads = null;
                mAliveThreads = null;
                mQueue = null;
                mException = null;
            }
        } finally {

            super.terminate();
        }
    }

    /**
     * Thread that handles the {@link Transaction} queue.
     */
    private final class RequestThread extends Thread {

        /** Copied (independent) {@link #mChild} of the parent {@link Transaction2Thread}. */
        private final Component<Transaction, ?, ?> mRequestThreadChild;

        /**
         * Creates a new {@link RequestThread}. This method starts the {@link #mRequestThreadChild}
         * and thus blocks until the {@link #mRequestThreadChild} returns.
         *
         * @param name Thread name.
         * @param child Copy of a configured {@link Component} that processes the
         *            {@link Transaction}s.
         * @throws ComponentException Exception that occured while starting the
         *             {@link #mRequestThreadChild}.
         * @throws InterruptedException If the {@link #start} method of {@link #mRequestThreadChild}
         *             gets interrupted.
         */
        private RequestThread(final String name,
                              final Component<Transaction, ?, ?> child) throws ComponentException, InterruptedException {

            super(name);

            mRequestThreadChild = child;
            // The child is started before the thread runs. If it fails, the thread is never
            // started and never counted as alive.
            mRequestThreadChild.start();
            super.start();

            mAliveThreads.incrementAndGet();
        }

        /**
         * Fetches a {@link Transaction} from the {@link #mQueue} and processes it by calling
         * {@link #process}. This method guarantees, that the {@link #mRequestThreadChild} is
         * terminated regardless of any exception.
         */
        @Override
        public void run() {

            try {

                while (true) {

                    Transaction trx = mQueue.take();
                    process(trx);
                }
            } catch (InterruptedException e) {

                log(LogCode.DBG_DEBUG, "thread '" + getName() + "' interrupted");
            } finally {

                // Decremented first, so request() rejects new work once the last thread is gone.
                mAliveThreads.decrementAndGet();
                mRequestThreadChild.terminate();
            }
        }

        /**
         * Processes the next {@link Transaction}.
         *
         * @param trx {@link Transaction} to process.
         * @throws InterruptedException If processing the {@link Transaction} was interrupted.
         */
        private void process(final Transaction trx) throws InterruptedException {

            try {

                mRequestThreadChild.request(trx);
            } catch (InterruptedComponentException e) {

                // Every failed transaction is terminated here, since no response will follow for
                // it.
                trx.terminate();

                mException.set(e);
                // Ends the run loop; this thread then stops and terminates its child.
                throw new InterruptedException();
            } catch (ComponentException e) {

                trx.terminate();

                /*
                 * Set the exception if the mException variable is null, without synchronizing the
                 * if.
                 */
                mException.compareAndSet(null, e);
            } catch (Throwable t) {

                // Any other throwable is stored as a ComponentException holding its stack trace,
                // and the thread keeps taking transactions.
                trx.terminate();

                /*
                 * Set the exception if the mException variable is null, without synchronizing the
                 * if.
                 */
                mException.compareAndSet(null, new ComponentException(SysTool.getStackTrace(t)));
            } finally {

                // Decremented in finally so failed transactions also count down. Otherwise
                // finish() would wait forever.
                final int queueCount = mQueueCount.decrementAndGet();

                /*
                 * Notify finish() if it is waiting and the queue is empty.
                 *
                 * This is the only place in the code where the notify function is used!
                 */
                if (mFinishing.get()) {

                    synchronized (mFinishingLock) {

                        if (mFinishing.get() && queueCount == 0) {

                            mFinishingLock.notify();
                        }
                    }
                }
            }
        }

        /**
         * Finishes the {@link #mRequestThreadChild}.
         *
         * @throws ComponentException Exception that occured while finishing the
         *             {@link #mRequestThreadChild}.
         */
        private void finish() throws ComponentException {

            mRequestThreadChild.finish();
        }
    }
}
