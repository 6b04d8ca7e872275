package com.brirodor.shared.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This stream returns bytes up to a certain length and then returns -1 on
 * subsequent calls to {@code read()}.
 * 
 * <p>
 * The initial length is {@code 0}.
 * 
 */
public class LengthInputStream extends FilterInputStream {

	/**
	 * A negative remaining count means no limit: reads, skips and available pass through
	 * unclamped.
	 */
	private int mLength;
	private int mBytesLeft;

	/**
	 * Create a new LengthInputStream.
	 * 
	 * @param in
	 *            the initial input stream in the chain (never null).
	 */
	public LengthInputStream(final InputStream in) {
		super(in);
	}

	/**
	 * Set the length that indicates the logical end-of-stream. Additionally,
	 * this method resets the total bytes returned to 0.
	 * 
	 * @param length
	 *            The length in bytes.
	 */
	public void setLength(final int length) {
		// Does not touch the underlying stream; bytes left unread under the previous length count
		// toward the new one.
		mLength = length;
		mBytesLeft = mLength;
	}

	public int getLength() {
		return mLength;
	}

	public int getBytesLeft() {
		return mBytesLeft;
	}

	/**
	 * Example: length 100 with 30 left gives 70.
	 */
	public int getReadBytes() {
		return mLength - mBytesLeft;
	}

	/**
	 * Returns an estimate of the number of bytes that can be read (or skipped
	 * over) from this input stream without blocking by the next invocation of a
	 * method for this input stream. If the total bytes returned plus the bytes
	 * to be returned is less than the maximum length, then an estimate of the
	 * bytes available are returned (via the super class); otherwise, the bytes
	 * remaining is returned.
	 * <p>
	 * Implementation note: If maximum length is 0, then this method always
	 * returns 0.
	 * 
	 * @return an estimate of the number of bytes that can be read (or skipped
	 *         over) from this input stream without blocking.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public int available() throws IOException {
		final int available = super.available();
		// Example: 100 available with 10 left reports 10; a negative count reports the underlying
		// estimate unchanged.
		return (mBytesLeft < 0 || mBytesLeft >= available) ? available : mBytesLeft;
	}

	/**
	 * Reads the next byte of data from this input stream. The value byte is
	 * returned as an <code>int</code> in the range <code>0</code> to
	 * <code>255</code>. If no byte is available because the total bytes returned
	 * is equal to the maximum length, then the value <code>-1</code> is
	 * returned. Otherwise, this method blocks until input data is available,
	 * the end of the stream is detected, or an exception is thrown.
	 *
	 * @return the next byte of data, or <code>-1</code> if the end of the stream
	 *         is reached or because the maximum length is reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public int read() throws IOException {
		// The logical end is reported without reading from the underlying stream.
		if (mBytesLeft == 0) {
			return -1;
		}

		final int ret = super.read();
		if (ret != -1) {
			mBytesLeft--;
		}
		return ret;
	}

	/**
	 * Reads up to <code>len</code> bytes of data from this input stream into an
	 * array of bytes. If the total bytes returned plus the requested {@code len}
	 * is greater than the maximum length, then only the remaining bytes are
	 * returned in the buffer.
	 * <p>
	 * If the resulting length is <code>len</code> is <code>0</code>, then no
	 * bytes are read and <code>0</code> is returned; otherwise, there is an
	 * attempt to read at least one byte. If no byte is available because the
	 * total bytes returned is equal to the maximum length, then the value
	 * <code>-1</code> is returned; otherwise, at least one byte is read and
	 * stored into <code>b</code>.
	 * <p>
	 * The first byte read is stored into element <code>b[off]</code>, the next
	 * one into <code>b[off+1]</code>, and so on. The number of bytes read is, at
	 * most, equal to <code>len</code>. Let <i>k</i> be the number of bytes
	 * actually read; these bytes will be stored in elements
	 * <code>b[off]</code> through <code>b[off+</code><i>k</i><code>-1]</code>,
	 * leaving elements <code>b[off+</code><i>k</i><code>]</code> through
	 * <code>b[off+len-1]</code> unaffected.
	 * <p>
	 * In every case, elements <code>b[0]</code> through <code>b[off]</code>
	 * and elements <code>b[off+len]</code> through <code>b[b.length-1]</code>
	 * are unaffected.
	 *
	 * @param b
	 *            the buffer into which the data is read.
	 * @param off
	 *            The start offset in array <code>b</code> at which the data is
	 *            written.
	 * @param len
	 *            the maximum number of bytes to read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code>
	 *         if there is no more data because the end of the stream has been
	 *         reached, or because the maximum length is reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public int read(final byte b[], final int off, final int len) throws IOException {
		if (mBytesLeft == 0) {
			return -1;
		}

		// Example: 10 left and len 4096 asks for 10; with a negative count len is used unchanged.
		final int lenToUse = (mBytesLeft > 0 && mBytesLeft < len) ? mBytesLeft : len;
		final int ret = super.read(b, off, lenToUse);
		// An underlying end of stream leaves the count unchanged, so an early end shows as bytes
		// still left.
		if (ret != -1) {
			mBytesLeft -= ret;
		}
		return ret;
	}

	/**
	 * Skips over and discards {@code n} bytes of data from this input stream.
	 * The {@code skip} method may, for a variety of reasons, end up skipping
	 * over some smaller number of bytes, possibly <code>0</code>. This may
	 * result from any of a number of conditions; reaching the maximum length
	 * is similar to reaching end-of-stream; the first call returns the actual
	 * number of bytes skipped, etc.
	 *
	 * @param n
	 *            the maximum number of bytes to skip.
	 * @return the actual number of bytes skipped.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public long skip(final long n) throws IOException {
		if (mBytesLeft == 0) {
			return 0;
		}

		// The skip request is clamped the same way as reads.
		final long ret = super.skip((mBytesLeft > 0 && mBytesLeft < n) ? mBytesLeft : n);
		mBytesLeft -= (int) ret;
		return ret;
	}

	/**
	 * Attempts to read off the remaining bytes in the stream. This method is
	 * useful when retrieving the remainder of data that is embedded in an
	 * envelope.
	 * 
	 * @return The number of bytes discarded.
	 * 
	 * @throws IOException
	 *             Unable to read the remaining bytes until the end; the stream
	 *             closed unexpectedly.
	 */
	public long skipUntilEnd() throws IOException {
		// With no limit (negative count) nothing is read and 0 is returned.
		if (mBytesLeft <= 0) {
			return 0;
		}

		/*
		 * To maximize performance, we allocate a buffer that will consume the
		 * remaining bytes in the stream.
		 */
		final int beforeReadBytes = mBytesLeft;
		// The buffer is as large as the remaining length, so memory use grows with it; 1 MB left
		// allocates 1 MB.
		final byte[] bytesIn = new byte[beforeReadBytes];

		// Loops because a single read may return fewer bytes than asked.
		while (mBytesLeft > 0) {
			// read() already reduces mBytesLeft
			final int bytesRead = read(bytesIn, 0, mBytesLeft);
			if (bytesRead == -1) {
				throw new EOFException("unexpected EOF at position " +
						getReadBytes() + ", expected length " + mLength);
			}
		}

		// Returns the count at entry, since every byte up to the length was consumed or an
		// exception was thrown.
		return beforeReadBytes;
	}
}
