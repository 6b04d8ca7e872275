/*
 * Keeps an append-only log of cache objects as pairs of index and data files in a configured
 * directory, and reads those pairs back through load. With a thread count of zero, each write goes
 * straight to one consumer in the caller's thread. Otherwise, objects are routed by key hash to
 * one bounded queue per worker thread, and each worker's consumer appends them to its own file
 * pair. A consumer opens a timestamped pair on its first write and flushes it after a set number
 * of entries, or from an auto-flush thread once a period has passed since the latest unflushed
 * write. Worker threads only run after start, and terminate drains their queues before closing the
 * files; cleanupLogs deletes every log pair except those currently open.
 */
package com.brirodor.server.provider.localvar.memory;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.provider.localvar.LocalVarException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class LocalVarMemoryIncrementalBackup {
	//=========================================================================
	// logging
	private static final Logger LOG = Logger.getLogger(LocalVarMemoryIncrementalBackup.class);

	//=========================================================================
	// local var config
	private static final String CFG_BACKUP_DIR = "BackupDir";
	/**
	 * These three values default to 0 and are rejected when negative. The auto-flush value is
	 * multiplied by 1000 and used as milliseconds, and a thread count of 0 selects the single
	 * synchronous consumer.
	 */
	private static final String CFG_BACKUP_ELEM_COUNT = "BackupElemCount";
	private static final String CFG_BACKUP_AUTO_FLUSH = "BackupAutoFlush";
	private static final String CFG_BACKUP_THREAD_COUNT = "BackupThreadCount";
	
	//=========================================================================
	// buffers
	private final static int LOAD_BUFFER_SIZE = 1048576; //1MB
	/**
	 * Each output stream's buffer is this size times the consumer's flush threshold, so buffer
	 * size grows with the number of entries held between flushes.
	 */
	private final static int IDX_UNIT_BUFFER_SIZE = 128; //128B
	private final static int DAT_UNIT_BUFFER_SIZE = 1024; //1kB	
	
	//=========================================================================
	// backup files
	private final static String FILE_BASE = "lvmLog";
	/**
	 * Log files are named by this prefix, a timestamp, an underscore and the consumer id, plus one
	 * of these extensions. Only index files are matched by the filter, and each data file is
	 * located from its index file.
	 */
	private final static String FILE_EXT_IDX = ".idx";
	private final static String FILE_EXT_DAT = ".dat";	

	//=========================================================================
	// members
	private final String mSection;
	private final File mBackupDir;
	private final int mThreadCount;
	/**
	 * Set only in synchronous mode; write, close, terminate and cleanupLogs choose their branch by
	 * whether it is null.
	 */
	private KeyedCacheObjectConsumer mConsumer;
	/**
	 * In threaded mode these arrays are parallel: queue i feeds consumer i, which runs on thread
	 * i. All three are null in synchronous mode.
	 */
	private final KeyedCacheObjectQueue[] mQueues;
	private final KeyedCacheObjectConsumer[] mConsumers;
	private final Thread[] mConsumerThreads;
	
	//=========================================================================
	// constructors
	LocalVarMemoryIncrementalBackup(Configuration configuration) throws ConfigurationException {
		mSection = configuration.getName();
		
		// backup dir
		try {
			// A file-management failure is rethrown as a ConfigurationException naming the
			// parameter.
			mBackupDir = SysTool.ensureDirectory(configuration.getTrimmedRequiredValue(CFG_BACKUP_DIR));
		} catch(FileManagementException e) {
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BACKUP_DIR) + ": " + e.getMessage());
		}

		// backup files element count
		final int backupElemCount = configuration.getValue(CFG_BACKUP_ELEM_COUNT, 0);
		if(backupElemCount < 0) throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BACKUP_ELEM_COUNT) + ": " + backupElemCount);
		
		// backup auto flush
		final int backupAutoFlush = configuration.getValue(CFG_BACKUP_AUTO_FLUSH, 0);
		if(backupAutoFlush < 0) throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BACKUP_AUTO_FLUSH) + ": " + backupAutoFlush);

		// backup thread count
		mThreadCount = configuration.getValue(CFG_BACKUP_THREAD_COUNT, 0);
		if(mThreadCount < 0) throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BACKUP_THREAD_COUNT) + ": " + mThreadCount);
		
		// safe
		if(mThreadCount == 0) {
			mConsumer = new KeyedCacheObjectConsumer("[" + mSection + "] IncrementalBackup", 0, mBackupDir, backupElemCount, backupAutoFlush, null);
			mQueues = null;
			mConsumers = null;
			mConsumerThreads = null;
			
		// fast
		} else {
			// The element count is split between the queue capacity (a tenth plus one) and the
			// consumer's flush threshold (the rest, at least 1). For 100 this gives a queue of 11
			// and a threshold of 89; for 0 it gives a queue of 1, which becomes a hand-off queue,
			// and a threshold of 1.
			final int threadElemCount = (backupElemCount / 10) + 1;
			final int queueElemCount = Math.max(1, backupElemCount - threadElemCount);
			mQueues = new KeyedCacheObjectQueue[mThreadCount];
			mConsumers = new KeyedCacheObjectConsumer[mThreadCount];
			mConsumerThreads = new Thread[mThreadCount];
			
			for(int i = 0; i < mThreadCount; ++i) {
				final String consumerName = "[" + mSection + "] IncrementalBackup (" + i + ")";
				// Worker threads are only created here and launched by start, but each consumer's
				// auto-flush thread starts inside the consumer constructor.
				mQueues[i] = new KeyedCacheObjectQueue(threadElemCount, i);
				mConsumers[i] = new KeyedCacheObjectConsumer(consumerName, i, mBackupDir, queueElemCount, backupAutoFlush, mQueues[i]);
				mConsumerThreads[i] = new Thread(mConsumers[i], consumerName);
			}
		}
	}
	
	//=========================================================================
	// load
	List<KeyedCacheObject> load() throws IOException {
		final List<KeyedCacheObject> objects = new ArrayList<KeyedCacheObject>();		
		
		// listFiles returns null if the directory cannot be listed, and then an empty list is
		// returned.
		final File[] idxFiles = mBackupDir.listFiles(new LogFileFilter());
		
		if(idxFiles != null) {
			// Names share a fixed prefix followed by a fixed-width timestamp, so sorting by name
			// reads older pairs first, and entries are appended in file order.
			Arrays.sort(idxFiles);
			
			for(File idxFile : idxFiles) {
				final File datFile = LocalVarMemoryUtils.getDatFileForIdxFile(mBackupDir, idxFile);
				
				// A pair missing either half cannot be read, so the remaining half is deleted.
				if(idxFile.exists() && datFile.exists()) {
					load(objects, idxFile, datFile);
				} else if(!idxFile.exists()){
					datFile.delete();
				} else if(!datFile.exists()) {
					idxFile.delete();
				}
			}
		}
		
		return objects;
	}
	
	//=========================================================================
	// start
	void start() {
		// Only threaded mode has threads. Until they run, a put to a full queue blocks, and a put
		// to a hand-off queue blocks straight away.
		if(mConsumerThreads != null) {
			for(Thread consumer : mConsumerThreads) consumer.start();
		}
	}
	
	//=========================================================================
	// write
	void write(KeyedCacheObject object) throws LocalVarException, InterruptedException {
		if(mConsumer != null) {
			mConsumer.write(object);
			
		} else {
			// The same key always maps to the same queue, so one key's entries are written in
			// order by one consumer. The remainder lies in (-n, n), so its absolute value is a
			// valid index: a hash of -7 with 3 threads gives -1, which becomes queue 1.
			final int id = (mThreadCount == 1) ? 0 : Math.abs(object.mKey.hashCode() % mThreadCount);
			// Blocks while the queue is full, and throws LocalVarException once that queue's
			// consumer has terminated.
			mQueues[id].put(object);
		}
	}
	
	//=========================================================================
	// close
	void close() {
		// safe
		if(mConsumer != null) {
			// Closing only ends the current file pair; the next write opens a new pair with a
			// fresh timestamp.
			mConsumer.close();
			
		// fast
		} else {
			// The workers keep running, and a consumer's next write reopens output by itself;
			// close takes the consumer lock, so it does not interleave with a write.
			for(KeyedCacheObjectConsumer consumer : mConsumers) consumer.close();
		}
	}
	
	//=========================================================================
	// terminate
	void terminate() {
		// safe
		if(mConsumer != null) {
			// Stops the auto-flush thread and closes the files; this mode has no queue to drain.
			mConsumer.terminate();
		
		// fast
		} else {
			// Each worker is interrupted and joined in turn. On interruption it drains its queue,
			// refuses further puts and closes its files before the join returns.
			for(Thread thread : mConsumerThreads) {
				thread.interrupt();
				try {
					thread.join();
				} catch(InterruptedException e) {
					LOG.log(LogCode.DBG_ERROR, 
							"[" + mSection + "] interrupted while waiting for incremental backup threads to finish");
				}
			}
		}
	}

	//=========================================================================
	// cleanupLogs
	void cleanupLogs() {
		// The capacity equals the number of consumers, with a load factor of 1, so collecting at
		// most one name per consumer never rehashes.
		final Set<String> validLogFileNames = new HashSet<String>(mThreadCount == 0 ? 1 : mThreadCount, 1f);
		
		// safe
		if(mConsumer != null) {
			final String idxFileName = mConsumer.getIdxFileName();
			if(idxFileName != null) {
				validLogFileNames.add(idxFileName);
			}
		
		// fast
		} else {
			for(KeyedCacheObjectConsumer consumer : mConsumers) {
				final String idxFileName = consumer.getIdxFileName();
				if(idxFileName != null) validLogFileNames.add(idxFileName);
			}
		}
		
		// Excluding the open index files means only pairs no longer being written are deleted,
		// such as those read by load. A consumer that has not written yet has no open pair and
		// excludes nothing.
		final LogFileFilter logFileFilter = new LogFileFilter(validLogFileNames);
		final File[] idxFiles = mBackupDir.listFiles(logFileFilter);
		if(idxFiles != null) {
			for(File idxFile : idxFiles) {
				// Each half is deleted on its own, so a failure on one is logged and the other is
				// still attempted.
				final File datFile = LocalVarMemoryUtils.getDatFileForIdxFile(mBackupDir, idxFile);
				
				try {
					SysTool.ensureDeleted(idxFile);
				} catch(FileManagementException e) {
					LOG.log(LogCode.DBG_ERROR, 
							"[" + mSection + "] could not delete old incremental backup file "
							+ "'" + idxFile.getName() + "' because of: "
							+ SysTool.getMessageOrStackTrace(e));
				}
				
				try {
					SysTool.ensureDeleted(datFile);
				} catch(FileManagementException e) {
					LOG.log(LogCode.DBG_ERROR, 
							"[" + mSection + "] could not delete old incremental backup file "
							+ "'" + datFile.getName() + "' because of: "
							+ SysTool.getMessageOrStackTrace(e));
				}
			}
		}
	}
	
	//=========================================================================
	// load
	private void load(List<KeyedCacheObject> objects, File idxFile, File datFile) throws IOException {
		if(LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, "[" + mSection + "] loading " + idxFile.getName() + " and " + datFile.getName() + "...");
		
		// Counts entries for the debug message only.
		int counter = 0;
		
		try {
			// The finally blocks close both streams before any exception reaches the catch clauses
			// below; if opening the data file fails, the index stream is still closed.
			final DataInputStream idxInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(idxFile), LOAD_BUFFER_SIZE));
			try {				
				final DataInputStream datInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(datFile), LOAD_BUFFER_SIZE));
				
				try {
					// The loop ends only through an exception. A NormalExitEOFException marks a
					// clean end and is not logged, while any other EOFException is logged as a
					// truncated file. Objects added before the exception stay in the list, and
					// other IOExceptions propagate.
					for(;;) {
						objects.add(new KeyedCacheObject(idxInputStream, datInputStream));
						++counter;
					}
				} finally {
					datInputStream.close();
				}
			} finally {
				idxInputStream.close();
			}
		} catch(NormalExitEOFException e) {
			// all entries were successfully loaded
		} catch(EOFException e) {
			// file ends in the middle of an entry; the entries read so far are kept
			LOG.log(LogCode.SRV_1232, mSection, idxFile.getName());
		}
		
		if(LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, 
				"[" + mSection + "] loaded " + counter + " entries from " + idxFile.getName() + " and " + datFile.getName() + ": ");
	}
	
	//=========================================================================
	// LogFileFilter
	private static class LogFileFilter implements FilenameFilter {
		//-------------------------------------------------------------------------
		// members
		private final Set<String> mExcludeFileNames;
		
		//-------------------------------------------------------------------------
		// constructor
		private LogFileFilter() {
			// Without exclusions, every log index file is accepted.
			mExcludeFileNames = null;
		}
		
		private LogFileFilter(Set<String> excludeFileNames) {
			mExcludeFileNames = excludeFileNames;
		}
		
		//-------------------------------------------------------------------------
		// accept()
		@Override  // from FilenameFilter
		public boolean accept(File dir, String name) {
			return name.startsWith(FILE_BASE) && name.endsWith(FILE_EXT_IDX) && (mExcludeFileNames == null || !mExcludeFileNames.contains(name)) ;
		}
	}

	//=========================================================================
	// KeyedCacheObjectQueue
	private static class KeyedCacheObjectQueue {
		private final BlockingQueue<KeyedCacheObject> mQueue;
		private final int mQueueId;
		/**
		 * Once set, every later put fails. It is volatile because terminate sets it without taking
		 * the put lock.
		 */
		private volatile boolean mIsTerminated = false;
		/**
		 * Held for the whole put, even while it is blocked on a full queue, so tryTerminate cannot
		 * succeed while a producer is still handing over an object.
		 */
		private final Lock mPutLock = new ReentrantLock();
		
		private KeyedCacheObjectQueue(int size, int queueId) {
			// With a capacity of 1 or less, a hand-off queue makes each put wait until the
			// consumer takes the object; otherwise a bounded array queue is used.
			mQueue = (size <= 1) ? new SynchronousQueue<KeyedCacheObject>() : new ArrayBlockingQueue<KeyedCacheObject>(size);
			mQueueId = queueId;
		}
		
		private void put(KeyedCacheObject keyedCacheObject) throws LocalVarException, InterruptedException {
			mPutLock.lockInterruptibly();
			try {
				if(mIsTerminated) throw new LocalVarException("no consumer thread running for queue (" + mQueueId + ")");
				mQueue.put(keyedCacheObject);
			} finally {
				mPutLock.unlock();
			}
		}
		
		/**
		 * Succeeds only if no put is in progress and nothing is queued; a false result sends the
		 * consumer back to draining. A hand-off queue always reports empty, so for it the lock
		 * alone decides.
		 */
		private boolean tryTerminate() {
			if(!mPutLock.tryLock()) return false;
			try {
				if(!mQueue.isEmpty()) return false;
				mIsTerminated = true;
				return true;
			} finally {
				mPutLock.unlock();
			}
		}
		
		private KeyedCacheObject take() throws InterruptedException {
			return mQueue.take();
		}
		
		/**
		 * Returns null when nothing is available; a hand-off queue yields an object only if a
		 * producer is blocked in put at that moment.
		 */
		private KeyedCacheObject poll() {
			return mQueue.poll();
		}
		
		/**
		 * Sets the flag without the lock, whether or not the queue is empty.
		 */
		private void terminate() {
			mIsTerminated = true;
		}
	}
	
	//=========================================================================
	// KeyedCacheObjectOutput
	private static class KeyedCacheObjectOutput {
		private final String mLogPrefix;
		private final String mIdxFileName;
		private final String mDatFileName;
		private final DataOutputStream mIdxOutputStream;
		private final DataOutputStream mDatOutputStream;
		
		/**
		 * Creates both files for writing, truncating any existing files of the same names. For
		 * example, a threshold of 89 gives buffers of 11392 bytes for the index stream and 91136
		 * bytes for the data stream.
		 */
		private KeyedCacheObjectOutput(File dir, String fileNamePrefix, String logPrefix, int flushBackupElemCount) throws IOException {
			mLogPrefix = logPrefix;
			mIdxFileName = fileNamePrefix + FILE_EXT_IDX;
			mDatFileName = fileNamePrefix + FILE_EXT_DAT;
			
			try {
				SysTool.ensureDirectory(dir);
				mIdxOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, mIdxFileName)), IDX_UNIT_BUFFER_SIZE * flushBackupElemCount));
				mDatOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, mDatFileName)), DAT_UNIT_BUFFER_SIZE * flushBackupElemCount));
			} catch(IOException e) {
				// If the second file cannot be opened, the first stream is closed here; a field
				// not yet assigned is still null, and close skips it.
				close();
				throw e;
			}
		}
		
		/**
		 * If the index flush throws, the data stream is not flushed in this call.
		 */
		private void flush() throws IOException {
			mIdxOutputStream.flush();
			mDatOutputStream.flush();
		}
		
		/**
		 * Each stream is closed separately and failures are only logged, so the second close is
		 * still attempted.
		 */
		private void close() {
			if(mIdxOutputStream != null) {
				try {
					mIdxOutputStream.close();
				} catch(IOException e) {
					LOG.log(LogCode.DBG_ERROR, 
							mLogPrefix + ": could not close '" + mIdxFileName + "' because of: "
							+ SysTool.getMessageOrStackTrace(e));
				}
			}
			
			if(mDatOutputStream != null) {
				try {
					mDatOutputStream.close();
				} catch(IOException e) {
					LOG.log(LogCode.DBG_ERROR, 
							mLogPrefix + ": could not close '" + mDatFileName + "' because of: "
							+ SysTool.getMessageOrStackTrace(e));
				}
			}
		}
	}
	
	//=========================================================================
	// KeyedCacheObjectConsumer
	private static class KeyedCacheObjectConsumer implements Runnable {
		//-------------------------------------------------------------------------
		// members
		private final String mConsumerName;
		private final int mConsumerId;
		/**
		 * At least 1; this many unflushed writes trigger an explicit flush.
		 */
		private final int mMaxBufferedObjects;
		private final File mDir;
		private final KeyedCacheObjectQueue mQueue;
		private final Thread mAutoFlushThread;
		/**
		 * Guards mOutput, mCount, mLastWrite and the date format, which is not thread-safe, across
		 * the writer, the auto-flush thread and callers of close and getIdxFileName.
		 */
		private final Lock mLock = new ReentrantLock();
		private final SimpleDateFormat mTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		private KeyedCacheObjectOutput mOutput;
		private int mCount;
		/**
		 * Time of the latest unflushed write, or 0 when nothing written is waiting for a flush.
		 */
		private long mLastWrite;
		
		//-------------------------------------------------------------------------
		// constructor
		private KeyedCacheObjectConsumer(String consumerName, int consumerId, File dir, int maxBufferedObjects, int autoFlushPeriod, KeyedCacheObjectQueue queue) {
			mConsumerName = consumerName;
			mConsumerId = consumerId;
			mDir = dir;
			mMaxBufferedObjects = (maxBufferedObjects <= 1) ? 1 : maxBufferedObjects;
			mQueue = queue;
			
			if(autoFlushPeriod == 0) {
				mAutoFlushThread = null;
			} else {
				// The period is given in seconds; 5 becomes 5000 ms.
				final long autoFlushMillis = autoFlushPeriod * 1000;
				mAutoFlushThread = new Thread(mConsumerName + "-AutoFlush") {
					@Override
					public void run() {
						try {
							while(true) {
								Thread.sleep(autoFlushMillis);
								mLock.lockInterruptibly();
								try {
									// Flushes only once the latest unflushed write is a full
									// period old. With a period of 5000 ms and a write at time t,
									// a wake-up at t+3000 skips, and the next at t+8000 flushes;
									// any newer write moves that point later.
									if(mOutput != null
											&& mLastWrite > 0
											&& mLastWrite + autoFlushMillis <= System.currentTimeMillis()) {
										try {
											mOutput.flush();
										} catch(IOException e) {
											LOG.log(LogCode.DBG_ERROR, 
													mConsumerName + ": could not flush data into incremental backup files because of: "
													+ SysTool.getMessageOrStackTrace(e));
										} finally {
											// Reset even when the flush fails, so the count-based
											// flush again waits for a full batch.
											mCount = 0;
											mLastWrite = 0;
										}
									}
									
								} finally {
									mLock.unlock();
								}
							}
							
						} catch(InterruptedException e) {
							// An interrupt, sent by terminate, is the only way out of this loop.
							return;
						}
					}
				};
				
				// Runs from construction on, but stays idle until a write opens output.
				mAutoFlushThread.start();
			}
		}
		
		//-------------------------------------------------------------------------
		// run()
		@Override  // from Runnable
		public void run() {
			// Used only in threaded mode, where mQueue is set.
			try {
				while(true) {
					// Blocks until an object arrives; an interrupt here goes straight to the
					// draining handler.
					final KeyedCacheObject keyedCacheObject = mQueue.take();
					
					try {
						write(keyedCacheObject);
					} catch(LocalVarException e) {
						LOG.log(LogCode.DBG_ERROR, mConsumerName + " could not write local var object for key '" + keyedCacheObject.mKey + "' in incremental backup: " + e.getMessage());
					} catch(InterruptedException e) {
						// the object was already taken from the queue, so it is written before draining
						try {
							// lockInterruptibly clears the interrupt status when it throws, so
							// this retry can take the lock. The interrupt is then rethrown to
							// start draining.
							write(keyedCacheObject);
						} catch(LocalVarException e1) {
							LOG.log(LogCode.DBG_ERROR, mConsumerName + " could not write local var object for key '" + keyedCacheObject.mKey + "' in incremental backup: " + e1.getMessage());
						}
						throw e;
					}
				}
			} catch(InterruptedException e) {
				// drain what is still queued before terminating
				KeyedCacheObject keyedCacheObject = null;
				
				// Repeats until tryTerminate succeeds. A producer holding the put lock, or a newly
				// queued object, forces another round, so every object that put accepted is
				// written.
				do {
				while((keyedCacheObject = mQueue.poll()) != null) {
					try {
						write(keyedCacheObject);
					} catch(LocalVarException e1) {
						LOG.log(LogCode.DBG_ERROR, mConsumerName + " could not write local var object for key '" + keyedCacheObject.mKey + "' in incremental backup: " + e1.getMessage());
					} catch(InterruptedException e1) {
						LOG.log(LogCode.DBG_ERROR, mConsumerName + " could not write local var object for key '" + keyedCacheObject.mKey + "' in incremental backup: interrupted");
					}
				}
				} while(!mQueue.tryTerminate());
			} finally {
				// Runs on every exit, including runtime exceptions, so producers then fail instead
				// of blocking on a queue that nobody takes from.
				terminate();
			}
		}
		
		//-------------------------------------------------------------------------
		// write
		private void write(KeyedCacheObject keyedCacheObject) throws LocalVarException, InterruptedException {
			// The lock is held across opening, writing and the threshold flush, so the auto-flush
			// thread never flushes between those steps.
			mLock.lockInterruptibly();
			try {
				if(mOutput == null) {
					// The timestamp is fixed-width to the millisecond, so names sort by time; the
					// id keeps consumers that open files in the same millisecond from colliding.
					final String fileNamePrefix = LocalVarMemoryIncrementalBackup.FILE_BASE + mTimestampFormat.format(new Date()) + "_" + mConsumerId;
					mOutput =  new KeyedCacheObjectOutput(mDir, fileNamePrefix, mConsumerName, mMaxBufferedObjects);
				}
				
				keyedCacheObject.write(mOutput.mIdxOutputStream, mOutput.mDatOutputStream);
				++mCount;
				
				// With a threshold of 89, writes 1 to 88 only record their time for auto-flush,
				// and the 89th flushes and resets both counters.
				if(mCount >= mMaxBufferedObjects) {
					mOutput.flush();
					mCount = 0;
					mLastWrite = 0;
				} else {
					mLastWrite = System.currentTimeMillis();
				}
				
			} catch(IOException e) {
				// Open and write failures become LocalVarException. If opening failed, mOutput
				// stays null and the next write tries again.
				throw new LocalVarException(SysTool.getMessageOrStackTrace(e));
			} finally {
				mLock.unlock();
			}	
		}
		
		//-------------------------------------------------------------------------
		// getIdxFileName
		private String getIdxFileName() {
			mLock.lock();
			try {
				// Null until the first write opens a pair, and again after close.
				return (mOutput == null) ? null : mOutput.mIdxFileName;
			} finally {
				mLock.unlock();
			}
		}
		
		//-------------------------------------------------------------------------
		// close
		private void close() {
			mLock.lock();
			try {
				if(mOutput != null) {
					try {
						mOutput.close();
					} finally {
						// Cleared even if closing throws, so the next write opens a new pair.
						mOutput = null;
					}
				}
				
			} finally {
				mLock.unlock();
			}
		}
		
		//-------------------------------------------------------------------------
		// terminate
		private void terminate() {
			// The queue is marked first so new puts fail. The auto-flush thread is joined so it
			// has ended before the files are closed.
			if(mQueue != null) mQueue.terminate();
			
			if(mAutoFlushThread != null) {
				mAutoFlushThread.interrupt();
				
				try {
					mAutoFlushThread.join();
				} catch(InterruptedException e) {
					LOG.log(LogCode.DBG_ERROR, mConsumerName + ": interrupted while waiting for AutoFlush thread to finish");
				}
			}
			close();
		}
	}
}
