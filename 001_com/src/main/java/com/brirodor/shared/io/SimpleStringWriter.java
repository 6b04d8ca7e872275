package com.brirodor.shared.io;

import java.io.IOException;
import java.io.Writer;

/**
 * This class is similar to in implementation to {@link java.io.StringWriter},
 * but is unsynchronized for improvements in performance.
 * 
 * The {@link SimpleByteArrayOutputStream} class may also be used in place
 * of this class for ASCII-only implementations.
 * 
 */
public class SimpleStringWriter extends Writer {

	private final StringBuilder mBuilder;

	public SimpleStringWriter() {
		super();
		mBuilder = new StringBuilder();
	}

	@Override
	public void write(final int c) {
		// Only the low 16 bits of the int are kept, as Writer specifies.
		mBuilder.append((char) c);
	}

	@Override
	public void write(final char[] c, final int off, final int len) throws IOException {
		if ((off < 0) || (len < 0) || ((off + len) > c.length)) {
			throw new IndexOutOfBoundsException();
		}

		if (len == 0) {
			return;
		}

		mBuilder.append(c, off, len);
	}

	@Override
	public void write(final String str) {
		// A null string appends "null", as StringBuilder does.
		mBuilder.append(str);
	}

	@Override
	public void write(final String str, final int off, final int len) {
		mBuilder.append(str, off, off + len);
	}

	@Override
	public void flush() throws IOException {
		// Do nothing.
	}

	/**
	 * The writer stays usable and toString keeps working after close.
	 */
	@Override
	public void close() throws IOException {
		// Do nothing.
	}

	@Override
	public String toString() {
		return mBuilder.toString();
	}

	/**
	 * Clears the content but keeps the builder's capacity for reuse.
	 */
	public void reset() {
		mBuilder.setLength(0);
	}
}
