package com.brirodor.shared.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Unsynchronized growable byte buffer in the manner of ByteArrayOutputStream, for use by one
 * thread at a time.
 */
public class SimpleByteArrayOutputStream extends OutputStream {

	/**
	 * The default charset is captured once when the class loads.
	 */
	private static final Charset DEF_CHARSET = Charset.defaultCharset();

	private byte[] mBuffer;
	private int mSize;
	private int mCapacity;

	/**
	 * Creates a new byte array output stream with an initial capacity of the
	 * specified size (minimum 1). The capacity grows as needed when bytes are
	 * written to the internal buffer via any <code>write</code> method.
	 *  
	 * @param size
	 *            The buffer's initial capacity in bytes.
	 */
	public SimpleByteArrayOutputStream(int size) {
		super();
		// Sizes of zero or less become one byte rather than throwing.
		if (size <= 0) {
			size = 1;
		}
		mBuffer = new byte[size];
		mCapacity = size;
		mSize = 0;
	}

	@Override
	public void write(final int b) throws IOException {
		final int newSize = mSize + 1;
		// Growth happens before any state changes, so a failed allocation leaves the contents and
		// size intact.
		ensureCapacity(newSize);
		mBuffer[mSize] = (byte) b;
		mSize = newSize;
	}

	@Override
	public void write(final byte b[], final int off, final int len) {
		// Rejects negative or out-of-range arguments before anything is copied.
		if ((len < 0) || (off < 0) || (off + len) > b.length) {
			throw new IllegalArgumentException("invalid offset ("
					+ off + ") or count (" + len
					+ ") for byte array size " + b.length);
		}
		final int newSize = mSize + len;
		ensureCapacity(newSize);
		System.arraycopy(b, off, mBuffer, mSize, len);
		mSize = newSize;
	}

	/**
	 * Writes the complete contents of this byte array output stream to
	 * the specified output stream. The output stream must be valid.
	 * 
	 * @param out
	 *            The output stream to write.
	 * @throws IOException
	 *             Problems writing to the output stream.
	 * @see java.io.ByteArrayOutputStream#writeTo(java.io.OutputStream)
	 *      ByteArrayOutputStream.writeTo(OutputStream)
	 */
	public void writeTo(final OutputStream out) throws IOException {
		out.write(mBuffer, 0, mSize);
	}

	/**
	 * Returns the current size of this byte array output stream.
	 * 
	 * @return The current size of this byte array output stream.
	 * @see java.io.ByteArrayOutputStream#size()
	 *      ByteArrayOutputStream.size()
	 */
	public int size() {
		return mSize;
	}

	/**
	 * Resets the stream by setting its size to 0.
	 * 
	 * @see java.io.ByteArrayOutputStream#reset()
	 *      ByteArrayOutputStream.reset()
	 */
	public void reset() {
		// Capacity is kept; old bytes stay in the buffer until overwritten.
		mSize = 0;
	}

	/**
	 * Returns a copy of the current byte array.
	 * 
	 * @return A copy of the current byte array.
	 * @see java.io.ByteArrayOutputStream#toByteArray()
	 *      ByteArrayOutputStream.toByteArray()
	 */
	public byte[] toByteArray() {
		// A copy, so later writes do not change the returned array.
		return Arrays.copyOf(mBuffer, mSize);
	}

	/**
	 * Converts the buffer's contents into a string decoding bytes using the
	 * platform's default character set.
	 * 
	 * @return A string representing the bytes in the buffer.
	 * @see java.io.ByteArrayOutputStream#toString()
	 *      ByteArrayOutputStream.toString()
	 */
	@Override
	public String toString() {
		return new String(mBuffer, 0, mSize, DEF_CHARSET);
	}

	/**
	 * Converts the buffer's contents into a string decoding bytes using the
	 * character set specified by the <code>charsetName</code> parameter. The
	 * toString() method may be used instead, which uses the default character
	 * set.
	 * 
	 * @param charsetName
	 *            Name of a supported charset, or null for the default
	 *            character set.
	 * @return String decoded from the buffer's contents.
	 * @exception UnsupportedEncodingException
	 *                If the named charset is not supported.
	 * @see java.io.ByteArrayOutputStream#toString(String)
	 *      ByteArrayOutputStream.toString(String)
	 */
	public String toString(final String charsetName) throws UnsupportedEncodingException {
		// Null selects the default charset captured at class load.
		return charsetName == null ? new String(mBuffer, 0, mSize, DEF_CHARSET)
				: new String(mBuffer, 0, mSize, charsetName);
	}

	private void ensureCapacity(final int bufferSize) {
		if (bufferSize > mCapacity) {
			// Example: capacity 8 needing 9 grows to 16; needing 40 grows to 40.
			final int newStorageSize = Math.max(bufferSize, mCapacity * 2);
			final byte[] newBuffer = new byte[newStorageSize];
			System.arraycopy(mBuffer, 0, newBuffer, 0, mCapacity);
			mBuffer = newBuffer;
			mCapacity = newStorageSize;
		}
	}
}
