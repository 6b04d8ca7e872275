package com.brirodor.shared.compression;

import java.io.File;
import java.io.IOException;

/**
 * A <code>TransportFile</code> contains a <code>File</code>
 * associated with a name.
 */
public class TransportFile implements Comparable<TransportFile> {

	private final String mName;

	private final File mFile;


	/**
	 * Constructor.
	 *
	 * @param name - the name of the file
	 * @param file - the <code>File</code> which is the source
	 * of the data
	 */
	public TransportFile(String name, File file) {
		// Fails fast on a null file. A null name falls back to the file's own name.
		if (file == null) {
			throw new NullPointerException();
		}
		mName = (name != null) ? name : file.getName();
		mFile = file;
	}


	/**
	 * @return String - the name of the file
	 */
	public String getName() {
		return mName;
	}


	/**
	 * @return File - the source of the data
	 */
	public File getFile() {
		return mFile;
	}


	/**
	 * @return <code>long</code>
	 * @see File#length()
	 */
	public long length() {
		return mFile.length();
	}


	/**
	 * Returns a <code>ByteFile</code> which is populated by the
	 * contents of this <code>TransportFile</code>'s <code>File</code>.
	 *
	 * @param maxSize - the maximum size of the <code>ByteFile</code>
	 * @return <code>ByteFile</code>
	 */
	public ByteFile toByteFile(int maxSize) {
		// Returns null if the file cannot be read, and the IOException is dropped.
		ByteFile byteFile = null;
		try {
			byteFile = new ByteFile(mName, mFile, maxSize);
		} catch (IOException ignore) {
		}
		return byteFile;
	}


	/**
	 * Returns a <code>ByteFile</code> which is populated by the
	 * contents of this <code>TransportFile</code>'s <code>File</code>.
	 *
	 * @return <code>ByteFile</code>
	 */
	public ByteFile toByteFile() {
		// 0 means no size limit.
		return toByteFile(0);
	}


	@Override
	public int compareTo(TransportFile other) {
		// Orders by name, then by file path. equals agrees with this ordering, and hashCode uses
		// the same two fields.
		int result = mName.compareTo(other.mName);
		if (result == 0) {
			result = mFile.compareTo(other.mFile);
		}
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		return (obj instanceof TransportFile) && (compareTo((TransportFile)obj) == 0);
	}


	@Override
	public int hashCode() {
		int hash = 17;
		hash = 31 * hash + mName.hashCode();
		hash = 31 * hash + mFile.hashCode();
		return hash;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("mName = ");
		sb.append(mName);
		sb.append("; mFile = ");
		// Prints only the last element of the file's path, not the full path.
		sb.append(mFile.getName());
		return sb.toString();
	}

}
