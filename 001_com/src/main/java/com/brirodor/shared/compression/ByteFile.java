package com.brirodor.shared.compression;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A <code>ByteFile</code> contains a byte array 
 * associated with a name.
 */
public class ByteFile {

	/**
	 * look for the byte file having the supplied name
	 * and return it, or <code>null</code> if none matches
	 */
	public static ByteFile get(ByteFile[] byteFiles, String name) {
		// Linear search where the first match wins. A null element in the array throws
		// NullPointerException.
		for (ByteFile bFile : byteFiles) {
			if (bFile.getName().equals(name)) {
				return bFile;
			}
		}
		return null; // not found
	}


	private final String mName;
	private final byte[] mBytes;


	public ByteFile(String name, byte[] bytes) {
		mName = name;
		// Copies the input so later changes to the caller's array do not alter this file.
		mBytes = new byte[bytes.length];
		System.arraycopy(bytes, 0, mBytes, 0, bytes.length);
	}


	/**
	 * @param maxSize - the maximum size allowed for the file, 0 is no limit
	 */
	public ByteFile(String name, File file, int maxSize) throws IOException {
		mName = name;
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int bufSize = 4096;
			byte[] buf = new byte[bufSize];
			// Stops at end of file or once maxSize bytes are kept, and a read crossing the limit
			// is cut short. Example: maxSize 5000 with 4096-byte reads keeps 4096, then 904 bytes.
			for (int i = 0; (maxSize <= 0) || (i < maxSize); ) {
				int len = in.read(buf, 0, bufSize);
				if (len == -1) {
					break;
				}
				if ((maxSize > 0) && (i + len) > maxSize) {
					out.write(buf, 0, maxSize - i);
				} else {
					out.write(buf, 0, len);
				}
				i += len;
			}
			mBytes = out.toByteArray();
		} finally {
			// Close errors are swallowed so they cannot replace a read exception or discard bytes
			// already read.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}


	public String getName() {
		return mName;
	}


	public int getSize() {
		return mBytes.length;
	}


	/**
	 * Returns a copy, so callers cannot modify the stored bytes.
	 */
	public byte[] getBytes() {
		byte[] b = new byte[mBytes.length];
		System.arraycopy(mBytes, 0, b, 0, mBytes.length);
		return b;
	}


	/**
	 * @return String - <code>new String(getBytes(), "UTF-8")</code>
	 * @throws RuntimeException if <code>UnsupportedEncodingException</code> is caught
	 */
	public String getString() {
		try {
			return new String(mBytes, "UTF-8");
		} catch (UnsupportedEncodingException ue) {
			throw new RuntimeException(ue);
		}
	}


	public String getString(String encoding) {
		try {
			return new String(mBytes, encoding);
		} catch (UnsupportedEncodingException ue) {
			throw new RuntimeException(ue);
		}
	}


	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the name, never the content.
		return (obj instanceof ByteFile) && mName.equals(((ByteFile)obj).mName);
	}


	@Override
	public int hashCode() {
		return mName.hashCode();
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name = ");
		sb.append(mName);
		sb.append("; length = ");
		sb.append(mBytes.length);
		return sb.toString();
	}

}
