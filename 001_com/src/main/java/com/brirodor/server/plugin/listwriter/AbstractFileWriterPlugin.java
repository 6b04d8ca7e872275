/*
 * Writes transactions into rotating output files under a base directory, with the format and file
 * extension supplied by the subclass hooks. onProcess opens a file when none is open, writes the
 * transaction, and closes the file once Entries is reached, when the day changes, or after an idle
 * period. Closing writes the format's postfix and, unless NoSemFile is set, creates an empty
 * ".sem" companion file that marks the data file as complete. The idle closers (a CloserThread and
 * an optional Scheduler running CloseProcess) share the file state with onProcess and serialize on
 * one ReentrantLock. Without MultiInstance, copies forward their work to the model so all copies
 * share one file sequence.
 */
package com.brirodor.server.plugin.listwriter;

import com.elsatra.FormatedDate;
import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.ProcessException;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.ConfigurationResource;
import com.brirodor.shared.util.SimpleFormatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Common functionality for file writing plugins.
 */
abstract class AbstractFileWriterPlugin extends AbstractPlugin<Void> {

	// configuration parameters
	private static final String CFG_BASE_DIR = "BaseDir";
	private static final String CFG_ENTRIES = "Entries";
	private static final String CFG_AUTO_CLOSE = "AutoClose";
	private static final String CFG_IS_ZIP = "IsZip";
	private static final String CFG_BUFFER_SIZE = "BufferSize";
	private static final String CFG_CLOSE_SCHEDULER = "CloseScheduler";
	private static final String CFG_MULTI_INSTANCE = "MultiInstance";
	/**
	 * When true, closeStream creates no ".sem" commit file.
	 */
	private static final String CFG_NO_SEMAPHORE = "NoSemFile";
	
	// defaults
	private static final int DEF_ENTRIES = 1;
	/**
	 * In seconds; 0 disables the idle CloserThread, which is only started for values above zero.
	 */
	private static final int DEF_AUTO_CLOSE = 10;
	private static final boolean DEF_IS_ZIP = false;
	/**
	 * Character buffer of the BufferedWriter, in chars (4 Mi).
	 */
	private static final int DEF_BUFFER_SIZE = 4 * 1024 * 1024;
	private static final boolean DEF_MULTI_INSTANCE = false;
	private static final boolean DEF_NO_SEMAPHORE = false;

	// constants
	private static final SimpleFormatter FILENAME_FORMATTER = SimpleFormatter.valueOf("%s_%s_%s_%s%s%s");
	/**
	 * Static and shared by every instance of every subclass, hence the lock on it in createStream.
	 */
	private static final SimpleDateFormat TIMESTAMP_FORMATTER = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"); // synchronized in use!
	private static final String ZIP_EXTENSION = ".zip";
	private static final String SEM_EXTENSION = ".sem";
	/**
	 * Process-wide counter appended to every filename, so files created in the same second by
	 * different instances still get distinct names.
	 */
	private static final AtomicInteger FILE_COUNT = new AtomicInteger();

	// configuration
	private final File mBaseDir;
	private final int mEntries;
	private final int mAutoClose;
	private final boolean mIsZip;
	private final int mBufferSize;
	private final boolean mMultiInstance;
	private final Configuration mCloseSchedulerCfg;
	private final String mFileExtension;
	private final String mCharset;
	private final boolean mNoSemaphore;

	// transient data
	private File mCurrFile;
	/**
	 * Null means no file is open; onProcess treats null as the signal to create the next file.
	 */
	private Writer mWriter;
	/**
	 * Entries written to the current file, compared with mEntries after each write.
	 */
	private int mCurrCount;
	/**
	 * Last transaction's day; a change closes the file, so one file never spans two days.
	 */
	private FormatedDate mLastDate;
	/**
	 * Reset to null after an idle close, so the closer thread does not close again until the next
	 * write.
	 */
	private Date mLastWrite;
	private Thread mCloserThread;
	private TransactionWriter mTrxWriter; // copiable
	private Lock mLock; // transient
	private Scheduler mCloseScheduler; // transient

	protected AbstractFileWriterPlugin(final PluginConfiguration _configuration) throws ConfigurationException, InterruptedException {
		super(_configuration);

		// stream format writer
		mTrxWriter = createTrxStreamWriter(_configuration);
		// Both subclass hooks run inside this constructor, before any subclass constructor body,
		// so they cannot rely on subclass instance fields.
		mFileExtension = getFileExtension();
		// A writer without its own charset falls back to UTF-8 for the file bytes.
		mCharset = mTrxWriter.getCharset() == null ? "UTF-8" : mTrxWriter.getCharset();

		// base directory
		final String baseDir = _configuration.getTrimmedRequiredValue(CFG_BASE_DIR);
		try {
			mBaseDir = SysTool.ensureDirectory(baseDir);
		} catch (final FileManagementException _ex) {
			throw new ConfigurationException("invalid " + _configuration.getParameter(CFG_BASE_DIR));
		}

		// number of entries per file
		mEntries = _configuration.getValue(CFG_ENTRIES, DEF_ENTRIES);
		if (mEntries <= 0) {
			throw new ConfigurationException("invalid " + _configuration.getParameter(CFG_ENTRIES));
		}

		// auto close timeout
		mAutoClose = _configuration.getValue(CFG_AUTO_CLOSE, DEF_AUTO_CLOSE);
		if (mAutoClose < 0) {
			throw new ConfigurationException("invalid " + _configuration.getParameter(CFG_AUTO_CLOSE));
		}

		// buffer size
		mBufferSize = _configuration.getValue(CFG_BUFFER_SIZE, DEF_BUFFER_SIZE);
		if (mBufferSize <= 0) {
			throw new ConfigurationException("invalid " + _configuration.getParameter(CFG_BUFFER_SIZE));
		}

		// checks zip
		mIsZip = _configuration.getValue(CFG_IS_ZIP, DEF_IS_ZIP);
		
		// multi instance
		mMultiInstance = _configuration.getValue(CFG_MULTI_INSTANCE, DEF_MULTI_INSTANCE);
		
		// closer scheduler
		final String schedulerName = _configuration.getTrimmedValue(CFG_CLOSE_SCHEDULER);
		if (schedulerName == null) {
			mCloseSchedulerCfg = null;
		} else {
			mCloseSchedulerCfg = Configuration.valueOf(_configuration.getProfile(), schedulerName);
			if (!mCloseSchedulerCfg.existsSection()) {
				throw new ConfigurationException(String.format("invalid %s: cannot find section [%s]", _configuration.getParameter(CFG_CLOSE_SCHEDULER), schedulerName));
			}
			registerResource(new ConfigurationResource(mCloseSchedulerCfg));
		}
		
		// check semaphore
		mNoSemaphore = _configuration.getValue(CFG_NO_SEMAPHORE, DEF_NO_SEMAPHORE);

		// initialize also starts the close scheduler, if one is configured, so it runs from
		// construction on.
		initialize();
	}

	@Override
	public AbstractFileWriterPlugin copy() throws CheckedPluginException, InterruptedException {
		// With MultiInstance, each copy gets its own TransactionWriter copy, lock, scheduler and
		// file state, so copies write separate files; without it, the copy defers to the model in
		// onProcess and terminate.
		final AbstractFileWriterPlugin result = (AbstractFileWriterPlugin) super.copy();
		if (mMultiInstance) {
			try {
				result.mTrxWriter = mTrxWriter.copy();
				result.initialize();
			} catch (final ConfigurationException _ex) {
				// copy cannot declare ConfigurationException, so it is wrapped unchecked.
				throw new RuntimeException(_ex);
			}
		}
		return result;
	}

	/**
	 * Resets the per-instance file state and creates the lock. It runs for the constructor and for
	 * each MultiInstance copy, and turns a SchedulerException into a ConfigurationException.
	 */
	private void initialize() throws ConfigurationException, InterruptedException {
		// transient
		mCurrFile = null;
		mWriter = null;
		mCurrCount = 0;
		mLastDate = null;
		mLastWrite = null;
		mCloserThread = null;
		mLock = new ReentrantLock();

		// create scheduler
		if (mCloseSchedulerCfg == null) {
			mCloseScheduler = null;
		} else {
			try {
				mCloseScheduler = new Scheduler(new SchedulerConfiguration(mCloseSchedulerCfg), new CloseProcess());
				mCloseScheduler.start();
			} catch (final SchedulerException _ex) {
				throw new ConfigurationException("invalid " + CFG_CLOSE_SCHEDULER + " configuration: " + _ex.getMessage());
			}
		}
	}

	protected abstract TransactionWriter createTrxStreamWriter(final PluginConfiguration _configuration) throws ConfigurationException;

	protected abstract String getFileExtension();

	/**
	 * Every AutoClose seconds, closes the open file if the last write is at least that old. With
	 * AutoClose 10, a write at t=3s is too recent at the t=10s check and is closed at the t=20s
	 * check, so a file can stay open for almost twice the timeout.
	 */
	private class CloserThread extends Thread {

		public CloserThread(final String _name) {
			super(_name);
		}

		@Override
		public void run() {
			try {
				while (true) {
					final long sleepTimeMs = mAutoClose * 1000;
					Thread.sleep(sleepTimeMs);
					mLock.lockInterruptibly();
					try {
						if (mLastWrite != null && mLastWrite.getTime() + sleepTimeMs <= new Date().getTime()) {
							try {
								closeStream();
							} catch (final IOException _ex) {
								// ignore
							} finally {
								// Cleared even when closing fails, so this thread does not retry a
								// failed close.
								mLastWrite = null;
							}
						}
					} finally {
						mLock.unlock();
					}
				}
			} catch (final InterruptedException _ex) {
				// ignore
			}
		}
	}

	/**
	 * Run by the optional close scheduler on its own timetable; closes the current file whatever
	 * its idle time, under the same lock as the writes.
	 */
	private final class CloseProcess extends AbstractProcess {

		@Override
		public void process() throws ProcessException, InterruptedException {
			mLock.lockInterruptibly();
			try {
				closeStream();
			} catch (final IOException _ex) {
				// ignore
			} finally {
				mLock.unlock();
			}
		}
	}

	@Override
	public Void onProcess(final Transaction _trx) throws CheckedPluginException, InterruptedException {
		// In shared mode every copy forwards to the model, so all transactions pass through the
		// model's single lock and file.
		if (!mMultiInstance && this != mModel) {
			return ((AbstractFileWriterPlugin) mModel).onProcess(_trx);
		}
		mLock.lockInterruptibly();
		try {

			final Date now = new Date();
			final FormatedDate today = new FormatedDate(now);

			// first call or day changed?
			if (mLastDate == null || !mLastDate.equals(today)) {
				// On the first call no file exists yet, so the idle closer is started instead (if
				// AutoClose > 0); later calls close the previous day's file here.
				if (mLastDate != null) {
					closeStream();
				} else if (mAutoClose > 0) {
					mCloserThread = new CloserThread(getName());
					mCloserThread.start();
				}
				mLastDate = today;
			}

			// create stream
			if (mWriter == null) {
				// The new file's name uses the current time; the entry count starts again at zero.
				createStream(getServerProject(), now);
				mCurrCount = 0;
			}

			// write payload
			mTrxWriter.write(mWriter, _trx);
			mLastWrite = now;
			mCurrCount++;

			// close stream
			if (mCurrCount >= mEntries) {
				// With Entries 3, the third write closes the file and the fourth transaction opens
				// a new one.
				closeStream();
			}
		} catch (final DataFormatException _ex) {
			// Format and I/O failures go to handleError for this transaction and are not rethrown;
			// the finally block still releases the lock.
			handleError(_trx, _ex.getMessage());
		} catch (final IOException _ex) {
			handleError(_trx, _ex.getMessage());
		} finally {
			mLock.unlock();
		}
		return null;
	}

	@Override
	public void terminate() {
		// The closer thread is interrupted and joined, and the scheduler terminated, before the
		// final close, so no background close runs alongside it. Non-model copies in shared mode
		// stop after super.terminate.
		super.terminate();
		if (!mMultiInstance && this != mModel) {
			return;
		}
		if (mCloserThread != null) {
			mCloserThread.interrupt();
			try {
				mCloserThread.join();
			} catch (final InterruptedException _ex) {
				throw new RuntimeException(_ex);
			}
		}
		if (mCloseScheduler != null) {
			mCloseScheduler.terminate();
		}
		// lock() is used instead of lockInterruptibly, so the final close is still attempted on an
		// interrupted thread.
		mLock.lock();
		try {
			closeStream();
		} catch (final IOException _ex) {
			logError(_ex.getMessage());
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Opens the next output file and sets mWriter and mCurrFile; callers hold mLock. A name that
	 * already exists is skipped, and a fresh counter value is drawn for the next name.
	 */
	private void createStream(final String _project, final Date _now) throws IOException {
		String filename;
		File file;
		do {
			// create next filename
			final String timestamp;
			synchronized (TIMESTAMP_FORMATTER) {
				timestamp = TIMESTAMP_FORMATTER.format(_now);
			}
			// Pattern project_plugin_timestamp_count plus extension plus optional ".zip". For
			// example, project P, plugin L, count 7, ".csv" and zip give
			// P_L_<timestamp>_7.csv.zip.
			filename = FILENAME_FORMATTER.format(_project, getName(), timestamp, FILE_COUNT.incrementAndGet(), mFileExtension, mIsZip ? ZIP_EXTENSION : "");
			file = new File(mBaseDir, filename);
		} while (file.exists());

		// create stream
		OutputStream out = new FileOutputStream(file);
		try {
			if (mIsZip) {
				// The single zip entry is named after the file without ".zip", e.g.
				// P_L_<timestamp>_7.csv.
				out = new ZipOutputStream(out);
				((ZipOutputStream) out).putNextEntry(new ZipEntry(filename.substring(0, filename.length() - ZIP_EXTENSION.length())));
			}
			mWriter = new BufferedWriter(new OutputStreamWriter(out, mCharset), mBufferSize);
			// mCurrFile is set only after the prefix is written, so a file whose setup failed
			// never receives a semaphore.
			mTrxWriter.writePrefix(mWriter);
			mCurrFile = file;
		} catch (final IOException _ex) {
			// On failure the partly opened streams are closed and the exception is passed on to
			// onProcess.
			if (mWriter != null) {
				mWriter.close();
				mWriter = null;
			}
			out.close();
			throw _ex;
		}
	}

	/**
	 * Finishes the current file: writes the postfix, closes the writer, then commits with a ".sem"
	 * file. Does nothing when no file is open. Callers hold mLock.
	 */
	private void closeStream() throws IOException {

		// close writer
		if (mWriter != null) {
			try {
				// write finalizer
				mTrxWriter.writePostfix(mWriter);
			} finally {
				try {
					// flush/close file
					mWriter.close();
				} catch (final IOException _ex) {
					// the data file is incomplete, so it is never committed with a semaphore file
					mCurrFile = null;
					throw _ex;
				} finally {
					// Nulled in every case, so the next onProcess opens a new file even after a
					// failed close.
					mWriter = null;
				}
			}
		}

		// check semaphore file to commit
		if (mCurrFile != null) {
			OutputStream out = null;
			try {
				// The semaphore is the data file's full path plus ".sem", e.g.
				// P_L_<timestamp>_7.csv.zip.sem.
				if (!mNoSemaphore) {
					// commit generated file by creating a semaphore file
					out = new FileOutputStream(new File(mCurrFile.toString() + SEM_EXTENSION));
				}
			} finally {
				// Cleared first so the same file is never committed twice, even when creating the
				// semaphore throws.
				mCurrFile = null;
				if (out != null) {
					try {
						out.close();
					} catch (final IOException _ex) {
						// ignore
					}
				}
			}
		}
	}
}
