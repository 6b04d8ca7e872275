package com.brirodor.shared.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Returns -1 from the <tt>read()</tt> method when the end-of-transmission
 * character is reached.
 * 
 */
public class EotInputStream extends FilterInputStream {

	private final byte mEotByte;
	private boolean mIsEot;

	/**
	 * Create a new InputStream.
	 * 
	 * @param in
	 *            the initial input stream in the chain (never null).
	 * @param eot
	 *            the end-of-transmission byte.
	 */
	public EotInputStream(final InputStream in, final byte eot) {
		super(in);
		this.mIsEot = false;
		this.mEotByte = eot;
	}

	/**
	 * Reads the next byte of data from the input stream. The <tt>read</tt>
	 * method of <tt>EotInputStream</tt> calls the <tt>read</tt> method of the
	 * underlying input stream. It returns <tt>-1</tt> if the eot byte is read.
	 *
	 * @return the next byte of data or <code>-1</code> if the end of the stream
	 *         is reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 * @see java.io.FilterInputStream#in
	 */
	@Override
	public int read() throws IOException {
		// Once the EOT byte is seen the underlying stream is not read again, so bytes after it
		// stay there.
		if (mIsEot) {
			return -1;
		}

		int ret = super.read();
		if (ret == (mEotByte & 0xFF)) {
			mIsEot = true;
			ret = -1;
		}
		return ret;
	}

	/**
	 * Reads up to <code>len</code> bytes of data from this input stream into an
	 * array of bytes by invoking <tt>in.read(b, off, len)</tt>. If the last
	 * byte read equals the end-of-transmission byte, it is not counted and
	 * subsequent reads return -1; if it was the only byte read, -1 is returned.
	 *
	 * @return the total number of bytes read into the buffer, or
	 *         <code>-1</code> if there is no more data because the end of the
	 *         transmission has been reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 * @see java.io.FilterInputStream#in
	 */
	@Override
	public int read(final byte b[], final int off, final int len) throws IOException {
		if (mIsEot) {
			return -1;
		}

		int ret = super.read(b, off, len);
		// Only the final byte of each chunk is examined; an EOT earlier in the chunk passes
		// through.
		if (ret > 0 && b[off + ret - 1] == mEotByte) {
			mIsEot = true;
			// Example: 5 bytes ending in EOT yield 4; a lone EOT yields -1, not 0, so callers see
			// the end.
			ret = (ret == 1) ? -1 : ret - 1;
		}
		return ret;
	}
}
