/*
 * Serves characters from a fixed string by keeping one position, and treats a null string as
 * empty. reset rewinds to the start.
 */
package com.brirodor.shared.io;

import java.io.Reader;

/**
 * This class is similar to in implementation to {@link java.io.StringReader},
 * but is unsynchronized for improvements in performance.
 */
public class SimpleStringReader extends Reader {

	private final String mString;
	private final int mStringLength;

	private int mPosition;

	public SimpleStringReader(final String string) {
		super();
		mString = string;
		mStringLength = string == null ? 0 : string.length();
	}

	@Override
	public int read() {
		return mPosition >= mStringLength ? -1 :
			(int) mString.charAt(mPosition++);
	}

	@Override
	public int read(final char[] cbuf,
			final int off, final int len) {
		if ((off < 0) || (len < 0) || ((off + len) > cbuf.length)) {
			throw new IndexOutOfBoundsException();
		}

		if (len == 0) {
			return 0;
		}

		// For example, with 10 characters, position 7 and len 5, count becomes 3, position becomes
		// 10, and the next call returns -1.
		int count = mStringLength - mPosition;
		if (count <= 0) {
			return -1;
		}
		if (count > len) {
			count = len;
		}

		mString.getChars(mPosition, mPosition + count, cbuf, off);
		mPosition += count;
		return count;
	}

	@Override
	public void close() {
		// Do nothing.
	}

	@Override
	public void reset() {
		mPosition = 0;
	}
}
