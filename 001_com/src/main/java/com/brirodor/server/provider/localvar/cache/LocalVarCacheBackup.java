/*
 * Writes local-variable cache records to numbered backup files and reads them back into a cache
 * provider. backup appends each key and value as one record to a file named from the prefix, the
 * current date and a two-digit number, optionally zipped. It moves to the next number after a set
 * count of records and restarts at 00 when the date changes. With a buffer size above zero,
 * records collect in memory and one background thread writes the blocks it receives through a
 * one-slot queue; close waits for that thread before a stream is swapped. The static restore
 * methods scan a folder in name order and replay the records through setLocalVarBytes.
 */
package com.brirodor.server.provider.localvar.cache;

import com.elsatra.FormatedDate;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.provider.localvar.LocalVarException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class LocalVarCacheBackup {
	private static final Logger LOG = Logger.getLogger(LocalVarCacheBackup.class);
	private static final String PREFIX = "lv_";
	private static final int PREFIX_LEN = PREFIX.length();
	
	/**
	 * End index of the date in a file name. Names are the prefix, the formatted date, an
	 * underscore and the two-digit number, so the date runs from the end of the prefix up to this
	 * index.
	 */
	private static final int DATE_LEN = PREFIX_LEN + FormatedDate.LENGTH;

	private static final String EXT_BAK = ".lvb";
	private static final String EXT_ZIP = ".zip";
	
	private static final byte[] SIG = {
		(byte) 'b',
		(byte) 'a',
		(byte) 'C',
		(byte) 'k'};
	private static final String FILL = "00";
	private static final int FILL_LEN = FILL.length();

	/**
	 * Highest file number for one date; getFilename clamps larger numbers to it, and zipped output
	 * stops looking for a free name beyond it.
	 */
	private static final int MAX_FILE_NR = 99;
	
	/**
	 * Returns null when the object or configuration is null, lvLen is not positive, or the
	 * configured path is blank, names a non-directory or cannot be created. It also returns null
	 * when the constructor throws, and that error is logged.
	 */
	static LocalVarCacheBackup getInstance(
			final LocalVarObject lvObject,
			final LocalVarCacheBackupCfg cfg,
			final int keyCfg,
			final int lvLen,
			final int fileVersion) {
		
		LocalVarCacheBackup backup = null;
		if (lvObject != null && cfg != null
				&& lvLen > 0) {
			final String path = SysTool.trim2Null(cfg.mPath);
			if (path != null) {
				File backupPath = new File(path);
				if (backupPath.exists()) {
					if (!backupPath.isDirectory()) {
						return null;
					}
				} else {
					if (!backupPath.mkdirs()) {
						return null;
					}
				}
				
				try {
					backup = new LocalVarCacheBackup(
							lvObject,
							backupPath,
							cfg,
							keyCfg,
							lvLen,
							fileVersion);
				} catch (Throwable t) {
					LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(t));
				}
			}
		}
		return backup;
	}
	
	/**
	 * @return number of files restored
	 */
	static int restore(Configuration config, String path, boolean deleteBeforeRestore) throws ConfigurationException, InterruptedException {
		int totalCount = 0;
		// Nothing is restored when the configuration has no section. With deleteBeforeRestore the
		// provider is closed and deleted, then a fresh one is built on the same configuration.
		// Unzipped files are read before zipped ones, and the two counts are summed.
		if (config.existsSection()) {
			LocalVarCacheProvider lvCacheProvider = new LocalVarCacheProvider(config);
			if (deleteBeforeRestore) {
				lvCacheProvider.closeAndDelete();
				lvCacheProvider = new LocalVarCacheProvider(config);
			}			
			int keyLen = lvCacheProvider.getKeyLen();
			totalCount += restore(lvCacheProvider, keyLen, path, false);
		    totalCount += restore(lvCacheProvider, keyLen, path, true);
		}
		return totalCount;
	}
	
	/**
	 * @return number of files restored
	 */
	private static int restore(LocalVarCacheProvider lvCacheProvider, int keyLen, String path, boolean zipped) {
		PrintStream out = System.out;
		String [] files;
		FormatedDate lastBackup;
		int lastFileNr;
		int count = 0;
		FormatedDate lastReadAt = null;
		files = getFiles(path, zipped);
		// Each pass reads one sorted batch. After it, the folder is scanned again for files with a
		// later date, or the same date and a higher number, than the last one read, so files
		// written during the restore are picked up too. The loop ends when that scan finds
		// nothing.
		while (files != null) {
			lastBackup = null;
			lastFileNr = -1;
			int idx;
			int fileCount = files.length;
			out.println(
					"reading " + fileCount + " "
							+ (zipped ? "" : "un")
							+ "zipped backup files...");
			for (idx = 0; idx < fileCount; ++idx) {
				final String fileName = files[idx];
				if (idx == 0) {
					lastBackup = getFileDate(fileName);
					lastFileNr = getFileNr(fileName);
				} else {
					final FormatedDate fileDate = getFileDate(fileName);
					final int fileNr = getFileNr(fileName);
					// Within one date a gap in the numbers is only reported: after 03, a file
					// numbered 06 prints 04 and 05 as missing.
					if (lastBackup.equals(fileDate)) {
						final int tmp = fileNr - lastFileNr;
						if (tmp > 1) {
							int i;
							for (i = 1; i < tmp; ++i) {
								out.println(
										"  missing file: "
										+ getFilename(fileDate, lastFileNr + i, MAX_FILE_NR));
							}
						}
					}
					lastBackup = fileDate;
					lastFileNr = fileNr;
				}
				
				out.println(
						"  " + (idx + 1) + "/" + fileCount + " = " + fileName);
				final File f = new File(path, fileName);
				FileInputStream fis = null;
				InputStream is = null;
				ZipInputStream zis = null;
				try {
					fis = new FileInputStream(f);
					is = fis;
					if (zipped) {
						zis = new ZipInputStream(is);
						// If the archive holds no entry, the raw file stream is passed on
						// unchanged.
						if (zis.getNextEntry() != null) {
							is = zis;
						}
					}
					// A failure on one file is logged and the next file is read; only files read
					// without an exception are counted.
					LocalVarCacheBackup b = new LocalVarCacheBackup(keyLen);
					b.restore(lvCacheProvider, is);
					++count;
				} catch (Throwable t) {
					LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(t));
				} finally {
					if (zis != null) {
						try {
							zis.closeEntry();
							zis.close();
						} catch (Throwable t) {
						}
					}
					if (fis != null) {
						try {
							fis.close();
						} catch (Throwable t) {
						}
					}
				}
			}
			lastReadAt = lastBackup;
			files = getFiles(path, zipped, lastReadAt, lastFileNr + 1);
		}
		return count;
	}
	
	private static FormatedDate getFileDate(final String filename) {
		FormatedDate date = null;
		if (filename != null) {
			try {
				// Takes the characters between the prefix and DATE_LEN; a name that is too short
				// or does not parse yields null after logging.
				final String s = filename.substring(PREFIX_LEN, DATE_LEN);
				date = new FormatedDate(s);
			} catch (Throwable t) {
				LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(t));
			}
		}
		return date;		
	}
	
	private static int getFileNr(final String filename) {
		int fileNr = -1;
		if (filename != null) {
			try {
				final String s =
					filename.substring(DATE_LEN + 1, DATE_LEN + 1 + FILL_LEN);
				fileNr = Integer.parseInt(s);
			} catch (Throwable t) {
				LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(t));
			}
		}
		return fileNr;		
	}

	private static String getFilename(FormatedDate now, int fileNr, final int maxFileNr) {
		String s = PREFIX + now;
		if (fileNr > MAX_FILE_NR) {
			fileNr = MAX_FILE_NR;
		}
		// Pads to two digits by prefixing 00 and keeping the last two characters: 7 becomes 007
		// and then 07, and anything above 99 was already clamped to 99.
		s = FILL + fileNr;
		int l = s.length();
		s = s.substring(l - FILL_LEN);
		return PREFIX + now + "_" + s;		
	}
	
	private static String[] getFiles(final String path, final boolean zipped) {
		return getFiles(path, zipped, null, 0);
	}
	
	private static String[] getFiles(
			final String path, final boolean zipped,
			final FormatedDate date, final int minFileNr) {
		String[] files = null;
		File folder = new File(path);
		if (folder.isDirectory()) {
			// A negative minFileNr drops the date filter, so the whole sorted listing is returned.
			files = getFiles(
					folder.list(
							new Filter(zipped ? EXT_ZIP : EXT_BAK)),
					minFileNr < 0 ? null : date, minFileNr);
		}
		return files;
	}
	
	private static String[] getFiles(
			String[] files, final FormatedDate date, final int minFileNr) {
		if (files != null && files.length > 0) {
			// The date and the number have fixed widths, so sorting the names orders the files by
			// date and then by number.
			Arrays.sort(files);
			if (date != null) {
				List<String> list = new ArrayList<String>();
				for (String f : files) {
					// Later dates are kept whole, and the same date is kept only from minFileNr
					// on; an empty result becomes null.
					int r = getFileDate(f).compareTo(date);
					if (r == 0) {
						if (getFileNr(f) >= minFileNr) {
							list.add(f);
						}
					} else if (r > 0) {
						list.add(f);
					}
				}
				if (list.size() > 0) {
					files = list.toArray(new String[0]);
				} else {
					files = null;
				}
			}
		} else {
			files = null;
		}
		return files;
	}
	
	//-----
	
	private int mFileCount = 0;
	/**
	 * Records written to the current file; openStream resets it, and it is compared with
	 * mEntriesPerFile.
	 */
	private int mBackupCount = 0;
		
	private int mBufferSize = 0;
	/**
	 * Records held in mBuffer since the last hand-over to mBufferQueue.
	 */
	private int mBufferCount = 0;
	private ByteArrayQueue mBufferQueue = null;
	private BufferThread mBufferThread = null;
	/**
	 * In-memory target of mDataOutputStream, set only when buffering is configured.
	 */
	private ByteArrayOutputStream mBuffer = null;
	
	private OutputStream mStream = null;
	private DataOutputStream mDataOutputStream = null;
	private String mClassname = null;
	private File mPath = null;
	/**
	 * Date of the file being written; when backup sees a different date, the number goes back to
	 * 00.
	 */
	private FormatedDate mLastDate = null;
	private int mKeyCfg = 0;
	private int mKeyLen = 0;
	private int mLvLen = 0;
	private int mEntriesPerFile = 0;
	private boolean mIsZip = false;
	
	/**
	 * only used to restore
	 */
	private LocalVarCacheBackup(int keyCfg) {
		mKeyCfg = keyCfg;
	}
	
	private LocalVarCacheBackup(
			final LocalVarObject lvObject,
			final File path,
			final LocalVarCacheBackupCfg cfg,
			final int keyCfg,
			final int lvLen,
			final int fileVersion) throws Throwable {
		mKeyCfg = keyCfg;
		mKeyLen = lvObject.getKeyRequiredSpace(keyCfg, fileVersion);
		mLvLen = lvLen;
		// The buffer is sized for mBufferSize records of key plus value, so 100 records of 8 + 24
		// bytes start at 3200 bytes. The writer thread starts here and runs until terminate.
		if (cfg.mBufferSize > 0) {
			/*
			 * byte[] buffering will be used
			 */
			mBufferSize = cfg.mBufferSize;
			mBuffer = new ByteArrayOutputStream(
					mBufferSize * (mKeyLen + mLvLen));
			mBufferQueue = new ByteArrayQueue();
			mBufferThread = new BufferThread(mBufferQueue);
			mBufferThread.start();
		}
		mClassname = lvObject.getClass().getName();
		mPath = path;
		mEntriesPerFile = cfg.mEntriesPerFile;
		mIsZip = cfg.mIsZip;
		
		try {
			// Looks for files dated today or later so that a restart keeps its numbering: if the
			// last sorted name ends in 04, mFileCount starts at 4 and backup opens that number
			// first.
			final String[] files = getFiles(
					mPath.toString(), mIsZip, new FormatedDate(), 0);
			if (files != null) {
				final FormatedDate d =
					getFileDate(files[files.length - 1]);
				final int fileNr =
					getFileNr(files[files.length - 1]);
				if (fileNr >= 0) {
					mLastDate = d;
					mFileCount = fileNr;
				}
			}
		} catch (Throwable t) {
			LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(t));
		}
	}
	
	/**
	 * Backup of key and localVar<code>byte[]</code>
	 */
	void backup(
			final LocalVarObject lvObject, final int keyCfg, final byte[] lv,
			final int fileVersion)
			throws InterruptedException {
		try {
			final FormatedDate now = new FormatedDate();
			// A new date starts a new sequence at number 00; a missing stream reopens the current
			// number.
			if (mDataOutputStream == null
					|| mLastDate == null
					|| !mLastDate.equals(now)) {
				if (mLastDate == null || !mLastDate.equals(now)) {
					mFileCount = 0;
				}
				openStream(now);
				mLastDate = now;
			}
			// A record is the key in its configured format, directly followed by the value bytes.
			lvObject.writeKey(mDataOutputStream, keyCfg, fileVersion);
			mDataOutputStream.write(lv);
			if (mBuffer != null) {
				++mBufferCount;
				// Every mBufferSize records, the buffered block goes to the writer thread.
				if (mBufferCount >= mBufferSize) {
					writeBuffer();
				}
			}
			if (mEntriesPerFile > 0) {
				++mBackupCount;
				// After mEntriesPerFile records the next number is opened; a value of zero or less
				// keeps one file per date.
				if (mBackupCount >= mEntriesPerFile) {
					++mFileCount;
					openStream(now);
				}
			}
		} catch (InterruptedException ie) {
			throw ie;
		} catch (Throwable t) {
			LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(t));
		}
	}
	
	private void restore(LocalVarCacheProvider lvCacheProvider, InputStream is)
			throws IOException, InterruptedException {
		DataInputStream dataInputStream = new DataInputStream(is);
		LocalVarObject lvObject = readHeader(dataInputStream);
		if (lvObject != null) {
			// readHeader has set mLvLen, so each value is read with the length stored in the file.
			byte[] localVar = new byte[mLvLen];
			// Reads records until EOF; a LocalVarException on one key is logged and reading goes
			// on unless the input is used up, and a null key skips the record.
			while (true) {
				try {
					LocalVarObject lvo = lvObject.newInstanceKey(
							dataInputStream, mKeyCfg, 4);
					dataInputStream.readFully(localVar);
					if (lvo != null) {
						lvCacheProvider.setLocalVarBytes(lvo, localVar);
					}
				} catch (EOFException eof) {
					break;
				} catch (LocalVarException lve) {
					// readKey reports the end of the file as a LocalVarException as well.
					if (dataInputStream.available() == 0) {
						break;
					}
					LOG.log(LogCode.DBG_FATAL, SysTool.getStackTrace(lve));
				}
			}
		}
	}
	
	//-----
	
	private int getFill(final int len) {
		// Padding that brings len up to a multiple of 16: 10 gives 6, and 32 gives 0.
		int fill = len % 16;
		if (fill != 0) {
			fill = 16 - fill;
		}
		return fill;
	}
	
	private void writeHeader(DataOutput dataOutput) throws IOException {
		// Encoded with the platform default charset, which is also what readHeader uses to decode
		// it.
		byte[] b = mClassname.getBytes();
		int fill = getFill(b.length);
		
		// Header layout: signature, key length, value length, class-name length, class-name bytes,
		// then the zero padding from getFill.
		dataOutput.write(SIG);
		dataOutput.writeInt(mKeyLen);
		dataOutput.writeInt(mLvLen);
		dataOutput.writeInt(b.length);
		dataOutput.write(b);
		int i;
		for (i = 0; i < fill; ++i) {
			dataOutput.write(0);
		}
	}
	
	private LocalVarObject readHeader(DataInput dataInput) throws IOException {
		byte[] sig = new byte[SIG.length];
		LocalVarObject lvo = null;
		dataInput.readFully(sig);
		// On a signature mismatch, an empty name, or a class that cannot be built through a public
		// no-argument constructor, null is returned and the caller reads no records.
		if (Arrays.equals(SIG, sig)) {
			mKeyLen = dataInput.readInt();
			mLvLen = dataInput.readInt();
			int len = dataInput.readInt();
			if (len > 0) {
				byte[] b = new byte[len];
				final int fill = getFill(len);
				dataInput.readFully(b);
				for (int i = 0; i < fill; ++i) {
					dataInput.readByte();
				}
				mClassname = SysTool.trim2Null(new String(b));
				if (mClassname != null) {
					try {
						lvo = (LocalVarObject) Class.forName(mClassname)
								.getConstructor()
								.newInstance();
					} catch (Throwable t) {
						if (LOG.isDebugEnabled()) {
							LOG.log(LogCode.DBG_DEBUG, SysTool.getStackTrace(t));
						}
					}
				}
			}
		}
		return lvo;
	}
	
	private void writeBuffer() throws InterruptedException {
		if (mBufferCount > 0) {
			// toByteArray hands over a separate array, so reset can reuse the buffer; put blocks
			// while the previous block is still queued.
			mBufferQueue.put(mBuffer.toByteArray());
			mBuffer.reset();
			mBufferCount = 0;
		}
	}
	
	private String getFilename(FormatedDate now, int fileNr) {
		return getFilename(now, fileNr, mEntriesPerFile);
	}
	
	private void openStream(FormatedDate now)
			throws IOException, InterruptedException {
		File file;
		String filename = getFilename(now, mFileCount);
		String backupFilename = filename + EXT_BAK;
		String backupZipFilename = filename + EXT_ZIP;
		boolean exists;
		mBackupCount = 0;
		// Closing first flushes the buffered records and waits for the writer, so they land in the
		// previous file before the stream is swapped.
		close();
		
		while (true) {
			file = new File(mPath, (mIsZip
					? backupZipFilename : backupFilename));
			exists = file.exists();
			
			// Zipped files are never reused: an existing name moves on to the next number, and
			// once the number passes 99 no file is opened.
			if (mIsZip) {
				if (exists) {
					file = null;
					++mFileCount;
					if (mFileCount > MAX_FILE_NR) {
						break;
					} else {
						filename = getFilename(now, mFileCount);
						backupFilename = filename + EXT_BAK;
						backupZipFilename = filename + EXT_ZIP;
						continue;
					}
				}
			}
			break;
		}
		
		if (file != null) {
			OutputStream outputStream =
				new FileOutputStream(file, !mIsZip);
			try {
				if (mIsZip) {
					outputStream = new ZipOutputStream(outputStream);
					((ZipOutputStream) outputStream).putNextEntry(
							new ZipEntry(backupFilename));
				}
				if (mBuffer != null) {
					mBufferThread.setOutputStream(outputStream);
					mDataOutputStream = new DataOutputStream(mBuffer);
				} else {
					mStream = outputStream;
					mDataOutputStream = new DataOutputStream(mStream);
				}
				// The header is written only to a file that did not exist; appended files keep
				// their original header.
				if (!exists) {
					if (mDataOutputStream != null) {
						writeHeader(mDataOutputStream);
					}
				}
			} catch (IOException ioe) {
				if (mDataOutputStream != null) {
					mDataOutputStream.close();
					mDataOutputStream = null;
				}
				outputStream.close();
				throw ioe;
			}
		}
	}

	//-----
	
	public void terminate() {
		try {
			// Flushes and waits for pending blocks before interrupting the writer, whose run loop
			// closes the last stream on exit.
			close();
		} catch (InterruptedException ie) {
			LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(ie));
		}
		if (mBufferThread != null) {
			mBufferThread.interrupt();
			try {
				mBufferThread.join();
			} catch (InterruptedException ie) {
				LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(ie));
			}
		}
	}
	
	private void close() throws InterruptedException {
		if (mBuffer != null) {
			writeBuffer();
			// Buffered mode leaves the stream open; the writer thread closes it when the next
			// stream is set or when the thread stops.
			mBufferQueue.awaitEmpty();
		} else if (mStream != null) {
			try {
				mStream.close();
			} catch (IOException ioe) {
				LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(ioe));
			}
			mStream = null;
		}
	}

	//-----
	
	private static class Filter implements FilenameFilter {
		private String mExt = null;
		
		private Filter(final String ext) {
			mExt = ext;
		}
		
		public boolean accept(File dir, String name) {
			boolean accept = false;
			if (name != null) {
				// Accepts names with the backup prefix and the given extension; the date and
				// number parts are not checked here.
				accept = name.startsWith(PREFIX) && name.endsWith(mExt);	
			}
			return accept;
		}		
	}
	
	//-----
	
	/**
	 * Single-slot blocking queue for byte[].
	 */
	private static final class ByteArrayQueue {
		private byte[] mByteArray = null;
		private boolean mBusy = false;
			
		/**
		 * @param byteArray if <code>null</code>, it is ignored
		 */
		private synchronized void put(byte[] byteArray)
				throws InterruptedException {
			if (byteArray == null) {
				return;
			}
			// Waits while a block is still in the slot, which holds backup to the writer's pace.
			while (mByteArray != null) {
				wait();
			}
			mByteArray = byteArray;
			this.notifyAll();
		}
		
		/**
		 * Blocks until a byte[] is available.
		 */
		private synchronized byte[] take() throws InterruptedException {
			while (mByteArray == null) {
				wait();
			}
			
			byte[] b = mByteArray;
			mByteArray = null;
			// Marks the block as being written, so awaitEmpty keeps waiting until done is called.
			mBusy = true;
			this.notifyAll();
			return b;
		}

		/**
		 * Marks the block last taken as handled.
		 */
		private synchronized void done() {
			mBusy = false;
			this.notifyAll();
		}

		/**
		 * Blocks until no block is queued or being handled.
		 */
		private synchronized void awaitEmpty() throws InterruptedException {
			while (mByteArray != null || mBusy) {
				wait();
			}
		}
	}
	
	//-----
	
	private static final class BufferThread extends Thread {
		private final ByteArrayQueue mQueue;
		private OutputStream mOutputStream = null;
		
		private BufferThread(ByteArrayQueue queue) {
			mQueue = queue;
		}
		
		public void run() {
			try {
				while (true) {
					try {
						// done runs in finally, even after a failed write, so awaitEmpty does not
						// wait forever on a block whose write threw.
						store(mQueue.take());
					} catch (IOException ioe) {
						LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(ioe));
					} finally {
						mQueue.done();
					}
				}
			} catch (InterruptedException ie) {
				// terminated
			} finally {
				// An interrupt from terminate ends the loop, and the current stream is closed on
				// the way out.
				close();
			}
		}
		
		private synchronized void setOutputStream(
				final OutputStream outputStream) {
			// Synchronized with store, so a stream is never closed or replaced in the middle of a
			// write.
			close();
			mOutputStream = outputStream;
		}
		
		private synchronized void store(byte[] byteArray) throws IOException {
			mOutputStream.write(byteArray);
		}
		
		private synchronized void close() {
			if (mOutputStream != null) {
				try {
					mOutputStream.close();
				} catch (IOException ioe) {
					LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(ioe));
				}
			}
		}
	}
	
}
