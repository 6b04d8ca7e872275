/*
 * Appends added and removed cache records to log files in a base directory and rebuilds the latest
 * record per key from them. With threadCount 0, callers write synchronously through a single
 * consumer. Otherwise logAdd and logRemove put records on a shared blocking queue drained by
 * threadCount consumer threads, each writing its own file. A consumer writes to a .dat.tmp file
 * and renames it to .dat on close, while an optional auto-flush thread flushes idle output under
 * the same lock. Recovery reads .dat files, then .dat.tmp files, each group sorted by name, so
 * later records override earlier ones.
 */
package com.brirodor.server.provider.reminder;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helper class for logging changes to a reminder cache into files, from which the cached
 * objects can be read back.
 * <br>
 * Logging can be done by multiple threads. These threads are using a common
 * {@link BlockingQueue} for objects waiting to be written to files. Each thread has its
 * own set of files; when reading, the files are sorted by name and loaded in this order.
 */
class ReminderLogger {

	private static final Logger LOG = Logger.getLogger(ReminderLogger.class);

	private final String mName;
	private final File mBaseDir;
	private final FilenameFilter mLogFileFilter, mTmpLogFileFilter;
	private final CacheObjectConsumer mConsumer;
	private final CacheObjectConsumer[] mConsumers;
	private final Thread[] mConsumerThreads;
	private final AtomicInteger mAliveConsumerThreads;
	private final BlockingQueue<CacheObject> mQueue;

	/**
	 * queueSize 0 gives an unbounded queue, and 1 gives a hand-off queue where put waits for a
	 * consumer's take. Any larger value gives a bounded queue of that capacity. Consumer threads
	 * start inside this constructor.
	 */
	ReminderLogger(String name, File baseDir, int threadCount, int queueSize, int numberEntries, int flushTime) {
		mName = name;
		mBaseDir = baseDir;
		mLogFileFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("rmdLog") && name.endsWith(".dat");
			}
		};
		mTmpLogFileFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("rmdLog") && name.endsWith(".dat.tmp");
			}
		};
		// Synchronous mode creates no queue or threads, so the other fields stay null and every
		// method branches on mConsumer.
		if (threadCount == 0) {
			mConsumer = new CacheObjectConsumer("[" + mName + "] Logger",0,null,mBaseDir,numberEntries,flushTime,null);
			mConsumers = null;
			mConsumerThreads = null;
			mAliveConsumerThreads = null;
			mQueue = null;
		} else {
			mConsumer = null;
			if (queueSize == 0) {
				mQueue = new LinkedBlockingQueue<CacheObject>();
			} else if (queueSize == 1) {
				mQueue = new SynchronousQueue<CacheObject>();
			} else {
				mQueue = new ArrayBlockingQueue<CacheObject>(queueSize);
			}
			// Each consumer constructor increments this counter before its thread is started, so
			// logAdd sees the consumers as alive immediately.
			mAliveConsumerThreads = new AtomicInteger();
			mConsumers = new CacheObjectConsumer[threadCount];
			mConsumerThreads = new Thread[threadCount];
			for (int i = 0; i < threadCount; i++) {
				String consumerName = "[" + mName + "] Logger (" + i + ")";
				mConsumers[i] = new CacheObjectConsumer(consumerName,i,mQueue,mBaseDir,numberEntries,flushTime,mAliveConsumerThreads);
				mConsumerThreads[i] = new Thread(mConsumers[i],consumerName);
				mConsumerThreads[i].start();
			}
		}
	}

	void logAdd(CacheObject entry) throws InterruptedException {
		if (mConsumer != null) {
			mConsumer.write(entry);
		} else if (mAliveConsumerThreads.get() > 0) {
			mQueue.put(entry);
		} else {
			LOG.log(LogCode.DBG_FATAL, "[" + mName + "] could not write added entry (" + entry.getKey() + ") in logs because of: no consumer thread running");
		}
	}

	void logRemove(String key) throws InterruptedException {
		// Null variables mark a removal. The reminder time 0 is never kept, because removal
		// records are not stored on recovery.
		CacheObject entry = new CacheObject(key,0,null);
		if (mConsumer != null) {
			mConsumer.write(entry);
		} else if (mAliveConsumerThreads.get() > 0) {
			mQueue.put(entry);
		} else {
			LOG.log(LogCode.DBG_FATAL, "[" + mName + "] could not write removed entry (" + entry.getKey() + ") in logs because of: no consumer thread running");
		}
	}

	Map<String,CacheObject> getCacheObjectsFromLogs() throws IOException {
		Map<String,CacheObject> logEntries = new HashMap<String,CacheObject>();
		Set<String> removedEntries = new HashSet<String>();

		// listFiles returns null when the directory cannot be listed, and that group is then
		// skipped instead of raising an error.
		File[] logFiles = mBaseDir.listFiles(mLogFileFilter);
		if (logFiles != null) {
			// File names hold the creation time to the millisecond, then the consumer index, so
			// sorting replays files in creation order and later records win.
			Arrays.sort(logFiles);
			for (File logFile : logFiles) {
				getCacheObjectsFromLogFile(logFile,logEntries,removedEntries);
			}
		}

		// Temp files are logs not yet renamed, for example after a crash or a failed rename. They
		// are read after all .dat files, so their records take precedence.
		logFiles = mBaseDir.listFiles(mTmpLogFileFilter);
		if (logFiles != null) {
			Arrays.sort(logFiles);
			for (File logFile : logFiles) {
				getCacheObjectsFromLogFile(logFile,logEntries,removedEntries);
			}
		}

		return logEntries;
	}

	void close() {
		if (mConsumer != null) {
			mConsumer.close();
		} else {
			for (CacheObjectConsumer consumer : mConsumers) {
				consumer.close();
			}
		}
	}

	/**
	 * Deletes only completed .dat files. .dat.tmp files are kept, and a failed delete is ignored.
	 */
	void cleanupLogs() {
		File[] logFiles = mBaseDir.listFiles(mLogFileFilter);
		if (logFiles != null) {
			for (File logFile : logFiles) {
				logFile.delete();
			}
		}
	}

	/**
	 * Interrupting a consumer makes its run method drain the queue and then close its file. join
	 * waits for that, one thread at a time.
	 */
	void terminate() {
		if (mConsumer != null) {
			mConsumer.terminate();
		} else {
			for (Thread consumerThread : mConsumerThreads) {
				consumerThread.interrupt();
				try {
					consumerThread.join();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}


	// ----- private helper methods -----

	private void getCacheObjectsFromLogFile(File logFile, Map<String,CacheObject> logEntries, Set<String> removedEntries) throws IOException {
		// Reads records until end of file, which ends the loop normally. A file cut off mid-record
		// also ends with EOFException, keeping everything read before the cut. A removal drops the
		// key from logEntries, and a later add for the same key restores it.
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(logFile)));
			while (true) {
				CacheObject entry = new CacheObject(dis);
				String key = entry.getKey();
				if (entry.isRemoved()) {
					if (logEntries.remove(key) != null) {
						removedEntries.add(key);
					}
				} else {
					removedEntries.remove(key);
					logEntries.put(key,entry);
				}
			}
		} catch (EOFException e) {
			// end of file reached
		} finally {
			if (dis != null) {
				dis.close();
			}
		}
	}


	// ------------------------------------------------------------------
	// helper class writing cache objects to log files.
	// ------------------------------------------------------------------

	private static class CacheObjectConsumer implements Runnable {

		private final String mName;
		private final int mIndex;
		private final BlockingQueue<CacheObject> mQueue;
		private final File mBaseDir;
		/**
		 * Write count after which the stream is flushed. mCount is reset only on close, so once
		 * the threshold is reached every further write flushes.
		 */
		private final int mEntries;
		private final Thread mAutoFlushThread;
		/**
		 * Shared alive-thread counter, incremented in the constructor and decremented when run
		 * ends. It is null for the synchronous consumer.
		 */
		private final AtomicInteger mListener;
		/**
		 * SimpleDateFormat is not thread-safe. It is used only in write, while mLock is held.
		 */
		private final SimpleDateFormat mTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		private final Lock mLock = new ReentrantLock();

		private File mLogFile, mTmpLogFile;
		private DataOutputStream mOutputStream;		// protected by mLock
		private int mCount;							// protected by mLock
		private long mLastWrite;					// protected by mLock

		private CacheObjectConsumer(String name, int index, BlockingQueue<CacheObject> queue, File baseDir, int entries, int flushTime, AtomicInteger listener) {
			mName = name;
			mIndex = index;
			mQueue = queue;
			mBaseDir = baseDir;
			mEntries = entries;

			if (flushTime == 0) {
				mAutoFlushThread = null;
			} else {
				// flushTime is in seconds, so for example 5 becomes 5000 ms between checks.
				final long autoFlushMillis = (flushTime * 1000);
				mAutoFlushThread = new Thread(name + "-AutoFlush") {
					public void run() {
						try {
							while (true) {
								Thread.sleep(autoFlushMillis);
								mLock.lockInterruptibly();
								try {
									if (mOutputStream != null) {
										// Flushes only when the last write is at least one
										// interval old, so a stream written steadily relies on its
										// buffer. mLastWrite 0 means nothing was written since the
										// last auto-flush or close. Example: with an interval of
										// 5000, a last write at t=12000 and a check at t=17000,
										// 12000+5000 <= 17000, so the stream is flushed.
										if (mLastWrite > 0 && (mLastWrite + autoFlushMillis) <= System.currentTimeMillis()) {
											try {
												mOutputStream.flush();
											} catch (IOException e) {
												LOG.log(LogCode.DBG_ERROR, mName + "-AutoFlush: could not flush data in file [" + mTmpLogFile + "] because of: " + SysTool.getStackTrace(e));
											} finally {
												mLastWrite = 0;
											}
										}
									}
								} finally {
									mLock.unlock();
								}
							}
						} catch (InterruptedException e) {
							// this is OK.
						} catch (Throwable e) {
							LOG.log(LogCode.DBG_FATAL, mName + "-AutoFlush: " + SysTool.getStackTrace(e));
						}
					}
				};
				mAutoFlushThread.start();
			}
			mListener = listener;
			if (mListener != null) {
				mListener.incrementAndGet();
			}
		}

		@Override
		public void run() {
			try {
				// entry stays non-null from take until write completes. An interrupt inside write
				// therefore reaches the catch with that record still pending, and it is written
				// first.
				CacheObject entry = null;
				try {
					while (true) {
						entry = mQueue.take();
						write(entry);
						entry = null;
					}
				} catch (InterruptedException e) {
					// we still have to empty the queue, or we will have lost data when
					// we reconstruct the cache; an entry already taken is written first.
					if (entry == null) {
						entry = mQueue.poll();
					}
					while (entry != null) {
						write(entry);
						entry = mQueue.poll();
					}
				}
			} catch (Throwable e) {
				LOG.log(LogCode.DBG_FATAL, mName + ": " + SysTool.getStackTrace(e));
			} finally {
				// executed when the loop is left by an interrupt or an exception
				mListener.decrementAndGet();
				// Stops the auto-flush thread and closes the file, renaming it from .tmp to .dat.
				terminate();
			}
		}

		private void write(CacheObject entry) throws InterruptedException {
			mLock.lockInterruptibly();
			try {
				// The first write after construction or close opens a new file named from the
				// current time and this consumer's index. Data goes to the .tmp name until close
				// renames it.
				if (mOutputStream == null) {
					mLogFile = new File(mBaseDir,"rmdLog_" + mTimestampFormat.format(new Date()) + "_" + mIndex + ".dat");
					mTmpLogFile = new File(mBaseDir,mLogFile.getName() + ".tmp");
					mOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mTmpLogFile)));
				}
				entry.write(mOutputStream);
				mLastWrite = System.currentTimeMillis();
				mCount++;
				if (mCount >= mEntries) {
					mOutputStream.flush();
				}
			} catch (IOException e) {
				// A failed write is logged and the record is dropped, and the consumer keeps
				// running.
				LOG.log(LogCode.DBG_ERROR, mName + " could not write entry (" + entry.getKey() + ") in [" + mTmpLogFile + "] because of: " + SysTool.getStackTrace(e));
			} finally {
				mLock.unlock();
			}
		}

		private void close() {
			// Uses lock rather than lockInterruptibly, so an interrupt cannot make close skip
			// closing the file.
			mLock.lock();
			try {
				if (mOutputStream != null) {
					try {
						mOutputStream.close();
						// The rename happens only after close, so a .dat name appears only with
						// complete, flushed contents. If the rename fails, the file stays .tmp and
						// is still read on recovery.
						if (!SysTool.safeRenameTo(mTmpLogFile, mLogFile)) {
							LOG.log(LogCode.DBG_ERROR, mName + " could not rename [" + mTmpLogFile + "] to [" + mLogFile + "]");
						}
					} catch (IOException e) {
						LOG.log(LogCode.DBG_ERROR, mName + " could not close [" + mTmpLogFile + "] because of: " + SysTool.getStackTrace(e));
					} finally {
						// Reset even when closing failed, so the next write starts a new file
						// instead of reusing this stream.
						mOutputStream = null;
						mTmpLogFile = null;
						mLogFile = null;
						mLastWrite = 0;
						mCount = 0;
					}
				}
			} finally {
				mLock.unlock();
			}
		}

		private void terminate() {
			// The auto-flush thread is interrupted and joined before close, so it has ended before
			// the file is closed.
			if (mAutoFlushThread != null) {
				mAutoFlushThread.interrupt();
				try {
					mAutoFlushThread.join();
				} catch (InterruptedException e) {
					LOG.log(LogCode.DBG_ERROR, mName + " interrupted while terminating");
				}
			}
			close();
		}

	}


}
