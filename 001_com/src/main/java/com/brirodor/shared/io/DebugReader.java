package com.brirodor.shared.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader wrapper that keeps every character read so far, without limit, for diagnostics;
 * characters passed over by skip are not recorded.
 */
public class DebugReader extends FilterReader {

	private final StringBuilder mStringBuilder;

	/**
	 * Create a new Reader.
	 *
	 * @param in the initial reader in the chain.
	 */
	public DebugReader(final Reader in) {
		super(in);
		mStringBuilder = new StringBuilder();
	}

	@Override
	public int read() throws IOException {
		final int ret = super.read();
		if (ret != -1) {
			mStringBuilder.append((char) ret);
		}
		return ret;
	}

	@Override
	public int read(final char cbuf[], final int off, final int len) throws IOException {
		final int ret = super.read(cbuf, off, len);
		// Only the count actually read is recorded; end of stream and zero-length reads add
		// nothing.
		if (ret > 0) {
			mStringBuilder.append(new String(cbuf, off, ret));
		}
		return ret;
	}
	
	public String debug() {
		return debug(0);
	}

	/**
	 * Returns the contents read so far.
	 * 
	 * @param offset
	 *            If greater than 0, only this many of the last characters
	 *            read are returned.
	 * @return The contents read so far.
	 */
	public String debug(final int offset) {
		final int length = mStringBuilder.length();
		// Example: after 10 characters, debug(4) returns "..." followed by the last 4; when offset
		// is at least the length, everything is returned.
		return (offset > 0 && length > offset) ? "..." + mStringBuilder.substring(length - offset, length)
				: mStringBuilder.toString();
	}

	/**
	 * Returns the contents read before the last occurrence of a particular
	 * character sequence.
	 * 
	 * @param offset
	 *            If greater than 0, only this many characters prior to the
	 *            last occurrence are returned.
	 * @param startingWith
	 *            The character sequence whose last occurrence ends the
	 *            returned contents.
	 * @return The contents read before the last occurrence of the character
	 *         sequence, or the same as {@link #debug(int)} if it is null or
	 *         was not found.
	 */
	public String debug(final int offset, final String startingWith) {
		if (startingWith == null) {
			return debug(offset);
		}
		final int index = mStringBuilder.lastIndexOf(startingWith);
		if (index == -1) {
			return debug(offset);
		}
		// Example: after "abcXYZ", debug(2, "XYZ") finds index 3 and returns "...bc".
		return (offset > 0 && index > offset) ? "..." + mStringBuilder.substring(index - offset, index)
				: mStringBuilder.substring(0, index);
	}
}
