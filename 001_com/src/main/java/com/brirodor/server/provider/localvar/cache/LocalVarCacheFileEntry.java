/*
 * Opens or creates one numbered cache data file for read and write access, and checks or writes
 * its header. The index becomes part of the name with at least two digits, so index 3 gives
 * localvar03.dat. The entry's byte offset is the index times entrySize, so index 2 with entrySize
 * 1000 gives 2000. An existing file must begin with exactly the given header bytes or it is closed
 * and rejected, while a new file has the header written. Open failures surface as
 * LocalVarException naming the file and folder.
 */
package com.brirodor.server.provider.localvar.cache;

import com.brirodor.server.provider.localvar.LocalVarException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

class LocalVarCacheFileEntry {
	public RandomAccessFile mFile = null;
	public int mOffset = 0;
	private File mAbstractFile = null;
	private static final String FILENAME_FORMAT = "localvar%1$02d.dat";

	LocalVarCacheFileEntry(
			String path, int idx, int entrySize, byte[] header)
			throws LocalVarException {
		try {
			LocalVarCacheProvider.createPath(path);
		} catch (IOException ioe) {
			throw new LocalVarException(ioe.getMessage());
		}
		final String filename = String.format(FILENAME_FORMAT, idx);
		try {
			mAbstractFile = new File(path, filename);
			boolean exists = mAbstractFile.exists();
			
			mFile = new RandomAccessFile(mAbstractFile, "rw");
			if (header != null) {
				if (exists) {
					byte[] buffer = new byte[header.length];
					mFile.read(buffer, 0, buffer.length);
					if (!Arrays.equals(buffer, header)) {
						closeFileQuietly();
						throw new LocalVarException(
								getMsg("invalid data file header: ", filename, path));
					}
				} else {
					mFile.write(header);
				}
			}
			mOffset = idx * entrySize;
		} catch (FileNotFoundException fnfe) {
			throw new LocalVarException(
					getMsg("cannot open data file: ", filename, path));
		} catch (IOException ioe) {
			closeFileQuietly();
			throw new LocalVarException(
					getMsg("cannot access data file: ", filename, path));
		}
	}
	
	/**
	 * Closes and optionally deletes the file, then resets the entry, so a second call does nothing
	 * further.
	 */
	void close(final boolean delete) throws IOException {
		if (mFile != null) {
			mFile.close();
			mFile = null;
		}
		if (delete && mAbstractFile != null) {
			mAbstractFile.delete();
		}
		mAbstractFile = null;
		mOffset = 0;
	}

	private void closeFileQuietly() {
		if (mFile != null) {
			try {
				mFile.close();
			} catch (IOException ignored) {
				// nothing more can be done here
			}
			mFile = null;
		}
	}

	private static String getMsg(String pre, String fn, String path) {
		String msg = pre + "'" + fn + "' in ";
		// A null path means the file name was resolved against the current directory.
		if (path == null) {
			msg += "the current directory";
		} else {
			msg += "'" + path + "'";
		}
		return msg;
	}
}
