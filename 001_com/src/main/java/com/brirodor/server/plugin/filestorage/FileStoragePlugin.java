/*
 * Filters each incoming Transaction's variables into a read-only copy and appends it to rolling
 * files under a base directory, optionally zipped, creating an empty ".sem" marker after each file
 * closes cleanly. With ThreadCount 0 the calling thread writes through a single QueueConsumer;
 * otherwise onProcess puts copies on a blocking queue that ThreadCount consumer threads take from,
 * each with its own file. A file is closed when it reaches Entries transactions, when the
 * FormatedDate of the current time changes, when a CloserThread finds it idle for AutoClose
 * seconds, or when the optional close Scheduler fires. Failed writes are retried RetryAttempts
 * times, RetrySeconds apart, and terminate() stops the consumers, which drain the queue and close
 * their files.
 */
package com.brirodor.server.plugin.filestorage;

import com.elsatra.FormatedDate;
import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.filestorage.FileStorageTransactionWriter;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.ProcessException;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.ConfigurationResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Storage plugin writing Transactions into daily rolled files.
 */
public final class FileStoragePlugin extends AbstractPlugin<Void> {
    /**
     * Counter shared by every consumer of every plugin instance in the JVM; its next value, as
     * hex, ends each file name, so files created within the same second still get distinct names.
     */
    private static final AtomicInteger FILE_COUNT = new AtomicInteger();

    private final FileStoragePluginCfg mCfg;
    private final Set<String> mInclude;
    private final String[] mExclude;
    private final boolean mMultiInstance;
    /**
     * Numbers the consumer sets built for MultiInstance, giving names such as "Store(2)" for a
     * plugin named "Store" once the counter reaches 2.
     */
    private final AtomicInteger mCopyCount = new AtomicInteger();
    /**
     * onProcess writes through mQueueConsumer when it is set (ThreadCount 0) and otherwise puts
     * copies on mQueue for the threads in mQueueConsumerThreads.
     */
    private BlockingQueue<Transaction> mQueue;
    private Thread[] mQueueConsumerThreads;
    private QueueConsumer mQueueConsumer;

    public FileStoragePlugin(PluginConfiguration pluginCfg) throws ConfigurationException, InterruptedException {
        super(pluginCfg);

        mCfg = new FileStoragePluginCfg(pluginCfg);

        mInclude = mCfg.getInclude();
        mExclude = mCfg.getExclude();
        mMultiInstance = mCfg.getMultiInstance();
        // The close scheduler's profile section is registered as a ConfigurationResource of this
        // plugin.
        if (mCfg.getCloseSchedulerConfiguration() != null) {
            registerResource(new ConfigurationResource(
                Configuration.valueOf(pluginCfg.getProfile(), mCfg.getCloseSchedulerConfiguration().getName())
            ));
        }

        // initialize() reads mCfg and mMultiInstance, so it must run after they are assigned.
        initialize();
    }

    @Override
    public FileStoragePlugin copy() throws CheckedPluginException, InterruptedException {
        FileStoragePlugin rslt = (FileStoragePlugin)super.copy();
        // With MultiInstance each copy builds its own consumer, queue and threads; otherwise the
        // copy keeps what super.copy() gives it, which terminate() treats as the model's shared
        // consumers.
        if (mMultiInstance) {
            try {
                rslt.initialize();
            } catch (ConfigurationException e) {
                // copy() cannot declare ConfigurationException, so a failure building the copy's
                // consumers is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        return rslt;
    }

    private void initialize() throws ConfigurationException, InterruptedException {
        String name = mMultiInstance ? (getName() + "(" + mCopyCount.incrementAndGet() + ")") : getName();

        // setup queue and consumer thread(s)

        if (mCfg.getThreadCount() == 0) {
            mQueue = null;
            mQueueConsumerThreads = null;
            // Inline mode has no queue and no thread; the consumer runs in onProcess callers. It
            // locks whenever MultiInstance is off, because copies of a single instance then share
            // it across calling threads; with MultiInstance each copy has its own and locks only
            // for its CloserThread or close Scheduler.
            mQueueConsumer = new QueueConsumer(name, mCfg, getLogger(), mQueue, !mMultiInstance);
        } else {
            // QueueSize 0 gives an unbounded queue, 1 a SynchronousQueue where put() waits until a
            // consumer thread takes the element, and any larger n an ArrayBlockingQueue where
            // put() waits once n copies are pending.
            switch (mCfg.getQueueSize()) {
                case 0:
                    mQueue = new LinkedBlockingQueue<Transaction>();
                    break;
                case 1:
                    mQueue = new SynchronousQueue<Transaction>();
                    break;
                default:
                    mQueue = new ArrayBlockingQueue<Transaction>(mCfg.getQueueSize());
                    break;
            }
            mQueueConsumerThreads = new Thread[mCfg.getThreadCount()];
            for (int i = 0; i < mCfg.getThreadCount(); i++) {
                String queueConsumerName = name + "-QueueConsumer(" + i + ")";
                // Every thread gets its own QueueConsumer, file, CloserThread and close Scheduler,
                // all fed from the one shared queue; locking is false since only that thread
                // writes, though the consumer still makes a lock when AutoClose or CloseScheduler
                // is set. E.g. ThreadCount 3 with AutoClose 10 starts three consumer threads and
                // three CloserThreads.
                mQueueConsumerThreads[i] = new Thread(
                    new QueueConsumer(queueConsumerName, mCfg, getLogger(), mQueue, false), queueConsumerName
                );
                mQueueConsumerThreads[i].start();
            }
        }
    }

    @Override
    public Void onProcess(Transaction trx) throws CheckedPluginException, InterruptedException {
        // Only the copy is filtered and written; the original trx keeps all its variables.
        Transaction copy = trx.copy(Transaction.CopyStrategy.READ_ONLY);

        // mInclude is null when Include is empty, and the configuration rejects Include together
        // with Exclude, so exactly one of the two branches filters.
        if (mInclude != null) {
            copy.retainVariables(mInclude);

            // set consumed the included variables from original transaction

            for (String id : mInclude) {
                // Each configured Include id is marked consumed on the original trx.
                trx.setConsumed(id);
            }
        } else {
            // mExclude may be an empty array, which leaves the copy unchanged.
            for (String id : mExclude) {
                copy.removeVariable(id);
            }
        }

        try {
            if (mQueueConsumer != null) {
                // Inline writes run in the caller's thread, so the caller waits for the lock and
                // for any retry sleeps.
                mQueueConsumer.write(copy);
            } else {
                // put() blocks while the queue is full, or with a SynchronousQueue until a
                // consumer thread is free; an interrupt there leaves as InterruptedException.
                mQueue.put(copy);
            }
        } catch (IOException e) {
            // Reached only in inline mode, once write() has used up its retries or RetryAttempts
            // is 0; the error is reported against the original trx and null is still returned.
            handleError(trx, "could not write transaction because of: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void terminate() {
        super.terminate();

        // copies of a single instance share the model's consumers, so only the owner terminates them

        if (mMultiInstance || this == mModel) {
            // The inline consumer's terminate() joins its CloserThread, terminates its close
            // Scheduler and closes its file.
            if (mQueueConsumer != null) {
                mQueueConsumer.terminate();
            }
            if (mQueueConsumerThreads != null) {
                // Interrupting a consumer thread makes it leave take() and drain the remaining
                // queued transactions before closing its file, so join() waits for that drain to
                // finish.
                for (Thread t : mQueueConsumerThreads) {
                    t.interrupt();
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        getLogger().log(
                            LogCode.SRV_2043, getName(), getServerProject(),
                            "failed interrupting QueueConsumerThread " + t.getName()
                        );
                    }
                }
            }
        }
    }

    /**
     * Owns one output file at a time and writes transactions into it through a
     * FileStorageTransactionWriter; run() serves the queue in threaded mode, while inline mode
     * calls write() directly. mLock guards the file fields whenever another thread (sharing
     * callers, the CloserThread or the close Scheduler's CloseProcess) can touch them.
     */
    private static class QueueConsumer implements Runnable {
        /**
         * Number of writes to one file between two trace logs of the summed write time.
         */
        private static final int NANOS_ENTRY_COUNT = 10000;

        // constant members

        private final TransactionWriter mTrxWriter;
        private final Logger mLog;
        private final String mName;
        private final String mPluginName;
        private final String mServerProject;
        private final BlockingQueue<Transaction> mQueue;
        private final File mBaseDir;
        private final int mEntries;
        private final CloserThread mAutoCloseThread;
        private final ReentrantLock mLock;
        private final boolean mIsZip;
        private final int mRetryAttempts;
        private final int mRetrySeconds;
        private final boolean mIsTraceEnabled;
        private final Scheduler mCloseScheduler;

        // file members

        private File mCurrFile;
        /**
         * Stream of the current file; null between files, and the next write opens a new one
         * through createStream().
         */
        private OutputStream mOutput;
        /**
         * Transactions written to the current file, compared with mEntries after each write and
         * reset by createStream().
         */
        private int mCurrCount;
        /**
         * FormatedDate of the last write's time; a different value on the next write closes the
         * file.
         */
        private FormatedDate mLastDate;
        /**
         * Time of the last successful write to the open file, read by the CloserThread; null once
         * the file is closed.
         */
        private Date mLastWrite;

        // performance debugging members

        private long mCloseOutputStreamNanos;
        private long mCreateOutputStreamNanos;
        private long mWritePluginDataNanos;

        /**
         * Second-resolution timestamp for file names; each consumer has its own formatter, used
         * only in createStream().
         */
        private final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        private QueueConsumer(
            String name, FileStoragePluginCfg cfg, Logger log, BlockingQueue<Transaction> queue, boolean locking
        ) throws ConfigurationException, InterruptedException {
            mTrxWriter = new FileStorageTransactionWriter(cfg.getBufferSize());

            mLog = log;
            mName = name;
            mPluginName = cfg.getName();
            mServerProject = cfg.getServerProject();
            mQueue = queue;
            mBaseDir = cfg.getBaseDir();
            mEntries = cfg.getEntries();
            int autoClose = cfg.getAutoClose();
            mAutoCloseThread = autoClose > 0 ? new CloserThread(name, autoClose) : null;
            // A lock is needed when another thread may touch the file: callers sharing this
            // consumer (locking), the CloserThread (autoClose > 0) or the close Scheduler;
            // otherwise writes run unlocked.
            mLock = (locking || autoClose > 0 || cfg.getCloseSchedulerConfiguration() != null)
                ? new ReentrantLock(false)
                : null;
            mIsZip = cfg.getIsZip();
            mRetryAttempts = cfg.getRetryAttempts();
            mRetrySeconds = cfg.getRetrySeconds();
            mIsTraceEnabled = mLog.isTraceEnabled();

            if (mAutoCloseThread != null) {
                mAutoCloseThread.start();
            }

            // A Scheduler that cannot be built or started is reported as ConfigurationException,
            // failing plugin setup.
            if (cfg.getCloseSchedulerConfiguration() == null) {
                mCloseScheduler = null;
            } else {
                try {
                    mCloseScheduler = new Scheduler(cfg.getCloseSchedulerConfiguration(), new CloseProcess());
                    mCloseScheduler.start();
                } catch (SchedulerException e) {
                    throw new ConfigurationException("invalid CloseScheduler configuration: " + e.getMessage());
                }
            }
        }

        @Override
        public void run() {
            try {
                Transaction trx = null;

                try {
                    while (true) {
                        // take() blocks until a copy arrives; trx stays set until its write
                        // returns, so an interrupt during write() leaves it for the drain below.
                        trx = mQueue.take();
                        try {
                            write(trx);
                        } catch (IOException e) {
                            // Retries were exhausted: the transaction is dropped and the thread
                            // keeps consuming the queue.
                            mLog.log(LogCode.SRV_2043, mName, mServerProject, e.getMessage());
                        }
                        // Cleared after each write, so the drain does not write this transaction
                        // again.
                        trx = null;
                    }
                } catch (InterruptedException e) {
                    if (mLog.isDebugEnabled()) {
                        mLog.log(LogCode.DBG_DEBUG, "[" + mName + "] on project '" + mServerProject + "': interrupted");
                    }

                    // try emptying the queue
                    try {
                        // If the interrupt arrived while trx was being written, e.g. during a
                        // retry sleep or lock wait, that transaction is written first; otherwise
                        // draining starts at the queue head.
                        if (trx == null) {
                            trx = mQueue.poll();
                        }
                        // poll() returns null on an empty queue, which ends the drain; an
                        // IOException here skips whatever is still queued.
                        while (trx != null) {
                            write(trx);
                            trx = mQueue.poll();
                        }
                    } catch (InterruptedException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            } catch (IOException e) {
                // An IOException here means retries were exhausted while draining; it ends this
                // consumer thread, and its file is still closed in terminate().
                mLog.log(LogCode.SRV_2043, mName, mServerProject, e.getMessage());
            } finally {
                // Runs on every exit, including the RuntimeException from a second interrupt while
                // draining.
                terminate();
            }
        }

        private void terminate() {
            // The CloserThread is joined before closeStream(), so it cannot close the file at the
            // same time.
            if (mAutoCloseThread != null) {
                mAutoCloseThread.interrupt();
                try {
                    mAutoCloseThread.join();
                } catch (InterruptedException e) {
                    mLog.log(LogCode.SRV_2043, mName, mServerProject, "failed to interrupt CloserThread");
                }
            }
            if (mCloseScheduler != null) {
                mCloseScheduler.terminate();
            }
            try {
                closeStream();
            } catch (IOException ee) {
                mLog.log(LogCode.SRV_2043, mName, mServerProject, ee.getMessage());
            }
        }

        private void write(Transaction trx) throws InterruptedException, IOException {
            /**
             * NOTE: 
             * Caught exception is rethrown in case of an error in order to be handled
             * by the caller.
             * 
             * If Retry parameters are defined, these parameters will be used in order 
             * to re-attempt the file writing process. Note that if retry has been 
             * activated and final attempt fails to write the section data, IOException is thrown.
             */

            int aCount = 0;

            // Trace with RetryAttempts 3, RetrySeconds 10: failures at aCount 0, 1 and 2 each
            // sleep 10 s and count up; a fourth failure finds aCount 3 and throws "could not
            // recover after 3 attempts (30 seconds)", so at most 4 tries. A success after retries
            // logs the retry count and seconds waited.
            while (true) {
                try {
                    if (mLock == null) {
                        writeNoSync(trx);
                    } else {
                        writeSync(trx);
                    }
                    if (aCount > 0) {
                        mLog.log(LogCode.SRV_2042, mName, mServerProject, aCount, aCount * mRetrySeconds);
                    }
                    return;
                } catch (IOException e) {
                    // With RetryAttempts 0 the original IOException goes straight to the caller;
                    // otherwise only the first failure's message is logged and later ones just
                    // count.
                    if (mRetryAttempts == 0) {
                        throw e;
                    } else if (aCount == 0) {
                        mLog.log(LogCode.SRV_2043, mName, mServerProject, SysTool.getMessageOrStackTrace(e));
                    }

                    // The thrown message carries only the totals, not the cause of the last
                    // failure.
                    if (aCount == mRetryAttempts) {
                        throw new IOException(
                            String.format(
                                "could not recover after %,d attempts (%,d seconds)", mRetryAttempts,
                                mRetryAttempts * mRetrySeconds
                            )
                        );
                    }

                    aCount++;
                    mLog.log(
                        LogCode.SRV_2041, mName, mServerProject, aCount, mRetryAttempts, mRetrySeconds
                    );

                    // No lock is held while sleeping, since writeSync releases it before the
                    // exception arrives here; an interrupt ends the retries with
                    // InterruptedException.
                    Thread.sleep(mRetrySeconds * 1000);    // retry interval in millis
                }
            }
        }

        private void writeSync(Transaction trx) throws InterruptedException, IOException {
            ReentrantLock l = mLock;
            // lockInterruptibly lets an interrupt free a thread waiting behind the CloserThread or
            // CloseProcess.
            l.lockInterruptibly();
            try {
                writeNoSync(trx);
            } finally {
                l.unlock();
            }
        }

        private void writeNoSync(Transaction trx) throws InterruptedException, IOException {
            Date now = new Date();
            FormatedDate today = new FormatedDate(now);

            // The first write only records the date; afterwards a FormatedDate of now that differs
            // from the stored one closes the open file, so this write goes to a new one.
            if (mLastDate == null || !mLastDate.equals(today)) {
                if (mLastDate != null) {
                    closeStream();
                }
                mLastDate = today;
            }

            // Opened lazily after a size, date, idle or scheduled close, or a failed write, has
            // left it null.
            if (mOutput == null) {
                createStream();
            }

            long nanos = 0;
            if (mIsTraceEnabled) {
                nanos = System.nanoTime();
            }

            try {
                // A DataFormatException skips only this transaction: it is logged, not counted,
                // does not update mLastWrite, and the file stays open.
                mTrxWriter.write(mOutput, trx);
                mLastWrite = now;
                mCurrCount++;
            } catch (DataFormatException e) {
                mLog.log(
                    LogCode.SRV_2043, mName, mServerProject,
                    "could not write transaction into file because of: " + e.getMessage()
                );
            } catch (IOException e) {
                // something went terribly wrong: try to rescue..
                closeStream();
                // The broken file is closed (postfix and .sem marker) before rethrowing, so a
                // retry in write() starts with a fresh file.
                throw e;
            }

            // Write time is summed and then logged and reset each time the per-file count reaches
            // a multiple of NANOS_ENTRY_COUNT, e.g. at the 10000th and 20000th entry of one file.
            if (mIsTraceEnabled) {
                mWritePluginDataNanos += (System.nanoTime() - nanos);
                if (mCurrCount > 0 && (mCurrCount%NANOS_ENTRY_COUNT) == 0) {
                    mLog.log(
                        LogCode.DBG_TRACE,
                        " :: " + mName + ":" + NANOS_ENTRY_COUNT + " writings of PluginData took:" +
                        mWritePluginDataNanos + ":ns");
                    mWritePluginDataNanos = 0;
                }
            }

            // With Entries 100 the 100th successful write closes the file; the default of 1 gives
            // one file per transaction.
            if (mCurrCount >= mEntries) {
                closeStream();
            }
        }

        private void createStream() throws IOException {
            long nanos = 0;
            if (mIsTraceEnabled) {
                nanos = System.nanoTime();
            }

            // try to find unused name

            String baseName;
            File fn;
            while (true) {
                // The name is project-plugin-timestamp-counter; the loop repeats only while a file
                // of that name exists, each pass taking a new counter value. Zip files add ".zip",
                // while the entry inside keeps the bare name.
                baseName = mServerProject + "-" + mPluginName + "-" + mDateTimeFormat.format(new Date()) + "-" +
                    SysTool.toHexString(FILE_COUNT.incrementAndGet(), "");
                fn = new File(mBaseDir, baseName + (mIsZip ? ".zip" : ""));
                if (!fn.exists()) {
                    break;
                }
            }

            // If opening fails, the exception leaves before any field is set, so nothing needs
            // undoing.
            OutputStream o = new FileOutputStream(fn);

            try {
                if (mIsZip) {
                    o = new ZipOutputStream(o);

                    ZipEntry e = new ZipEntry(baseName);
                    ((ZipOutputStream)o).putNextEntry(e);
                }

                mOutput = o;
                mCurrFile = fn;
                mCurrCount = 0;

                if(mIsTraceEnabled) {
                    mCreateOutputStreamNanos += (System.nanoTime() - nanos);
                    mLog.log(LogCode.DBG_TRACE, " :: " + mName + ":creation of output stream took:" + mCreateOutputStreamNanos + ":ns");
                    mCreateOutputStreamNanos = 0;
                }
            } catch (IOException ee) {
                // On a zip setup failure the half-made file is closed and deleted and the fields
                // are cleared, so no later call uses it.
                o.close();
                mOutput = null;
                mCurrFile = null;
                mCurrCount = 0;

                fn.delete();
                throw ee;
            }
        }

        private void closeStream() throws IOException {
            long nanos = 0;
            // Without an open stream nothing happens, so extra calls from write(), the
            // CloserThread or CloseProcess have no effect.
            if (mOutput != null) {
                if (mIsTraceEnabled) {
                    nanos = System.nanoTime();
                }
                try {
                    try {
                        // The writer's postfix goes first, and the stream is closed even if
                        // writing it fails.
                        mTrxWriter.writePostfix(mOutput);
                    } finally {
                        mOutput.close();
                    }

                    // produce a marker (.sem) file for the created file
                    OutputStream semFile = new FileOutputStream(new File(mCurrFile.toString() + ".sem"));
                    // The marker is created only after the postfix and close both succeeded, so a
                    // .sem file follows only a complete close.
                    semFile.close();
                } finally {
                    // Cleared even when closing failed, so the next write opens a new file instead
                    // of reusing a broken stream.
                    mOutput = null;
                    mCurrFile = null;
                    mLastWrite = null;
                }

                if (mIsTraceEnabled) {
                    mCloseOutputStreamNanos += (System.nanoTime()-nanos);
                    mLog.log(
                        LogCode.DBG_TRACE,
                        " :: " + mName + ":" + NANOS_ENTRY_COUNT + " closing output stream took:" +
                        mCloseOutputStreamNanos + ":ns"
                    );
                    mCloseOutputStreamNanos = 0;
                }
            }
        }

        /**
         * Idle closer; mLock is never null while this thread exists, because autoClose > 0 forces
         * the lock to be created.
         */
        private class CloserThread extends Thread {
            private final int mAutoCloseMillis;

            public CloserThread(String name, int autoCloseSeconds) {
                super(name + "-" + CloserThread.class.getSimpleName());
                mAutoCloseMillis = autoCloseSeconds * 1000;
            }

            public void run() {
                try {
                    while (true) {
                        // With AutoClose 10, a write at 3 s is checked at 10 s (3 + 10 = 13 > 10,
                        // kept) and closed at the 20 s check, so an idle file may stay open for
                        // almost twice AutoClose.
                        Thread.sleep(mAutoCloseMillis);

                        ReentrantLock l = mLock;
                        l.lockInterruptibly();
                        try {
                            // A null mLastWrite means the file was already closed by a size, date
                            // or scheduled close.
                            if (mLastWrite != null && (mLastWrite.getTime() + mAutoCloseMillis) <= System.currentTimeMillis()) {
                                try {
                                    closeStream();
                                } catch (IOException e) {
                                    mLog.log(
                                        LogCode.SRV_2043, mName, mServerProject,
                                        "closer thread failed to close output stream: " + e.getMessage()
                                    );
                                } finally {
                                    mLastWrite = null;
                                }
                            }
                        } finally {
                            l.unlock();
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt from terminate() ends the loop, whether it hits the sleep or
                    // the lock wait.
                    if (mLog.isDebugEnabled()) {
                        mLog.log(LogCode.DBG_DEBUG, "[" + getName() + "] interrupted");
                    }
                }
            }
        }

        /**
         * Runs on the close Scheduler's timetable and closes the current file whatever its age or
         * count, ignoring close failures; mLock is set because a CloseScheduler configuration
         * forces it.
         */
        private final class CloseProcess extends AbstractProcess {
            @Override
            public void process() throws ProcessException, InterruptedException {
                ReentrantLock l = mLock;
                l.lockInterruptibly();
                try {
                    closeStream();
                } catch(IOException e) {
                    // NOOP
                } finally {
                    l.unlock();
                }
            }
        }
    }
}
