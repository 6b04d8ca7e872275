/*
 * Reads lines from a byte stream, turning each byte directly into a char, and records which
 * terminator ended the last line. Bytes read so far sit in mBuffer between mOffset and mPosition,
 * and getBuffer returns the unread part after the last line. After a CR the reader sets mSkipLF
 * and waits for the next byte, which may come in a later fill, to choose between CR and CRLF.
 */
package com.brirodor.shared.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class AsciiLineReader {

	/**
	 * NONE, with no bytes, marks a line ended by end of stream.
	 */
	private static enum LineBreak {
		NONE(EMPTY_BUFFER),
		CR(new byte[] { '\r' }),
		LF(new byte[] { '\n' }),
		CRLF(new byte[] { '\r', '\n' });
		
		private final byte[] mBytes;
		
		private LineBreak(final byte[] bytes) {
			mBytes = bytes;
		}
	}

	private static final byte[] EMPTY_BUFFER = new byte[0];
	private static final int DEF_BUFFER_SIZE = 8192;
	private final InputStream mIs;
	private final StringBuilder mLineBuilder;
	private final byte[] mBuffer;
	private int mOffset;
	private int mPosition;
	private boolean mSkipLF;
	private LineBreak mLineBreak;

	public AsciiLineReader(final InputStream is, final int bufferSize)
			throws IllegalArgumentException {
		super();
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("invalid buffer size: " + bufferSize);
		}
		mIs = is;
		mLineBuilder = new StringBuilder(bufferSize);
		mBuffer = new byte[bufferSize];
	}

	public AsciiLineReader(final InputStream is) {
		this(is, DEF_BUFFER_SIZE);
	}

	public String readLine() throws IOException {
		mLineBuilder.setLength(0);
		mLineBreak = LineBreak.NONE;
		
		while (true) {
			// A refill happens only after every buffered byte is used; read returns -1 at end of
			// stream.
			if (mOffset >= mPosition) {
				mPosition = mIs.read(mBuffer);
				mOffset = 0;
			}

			if (mPosition == -1) {
				if (mSkipLF) {
					mLineBreak = LineBreak.CR;
					mSkipLF = false;
					return mLineBuilder.toString();
				} else {
					return mLineBuilder.length() > 0 ? mLineBuilder.toString() : null;
				}
			}

			// i and mOffset advance together, so on return mOffset points at the first unused
			// byte.
			for (int i = mOffset; i < mPosition; i++) {
				final int c = mBuffer[i];
				switch (c) {
				// A second CR is left unread and ends the current line as CR; for example "a\r\rb"
				// gives "a", "", then "b".
				case '\r':
					if (mSkipLF) {
						mLineBreak = LineBreak.CR;
						mSkipLF = false;
						return mLineBuilder.toString();
					} else {
						mOffset++;
						mSkipLF = true;
					}
					break;
				case '\n':
					mOffset++;
					mLineBreak = mSkipLF ? LineBreak.CRLF : LineBreak.LF;
					mSkipLF = false;
					return mLineBuilder.toString();
				default:
					// The byte after a lone CR is not consumed and starts the next line.
					if (mSkipLF) {
						mLineBreak = LineBreak.CR;
						mSkipLF = false;
						return mLineBuilder.toString();
					} else {
						mOffset++;
						mLineBuilder.append((char) c);
						break;
					}
				}
			}
		}
	}

	public byte[] getBuffer() {
		return mPosition <= 0 ? EMPTY_BUFFER : Arrays.copyOfRange(mBuffer, mOffset, mPosition);
	}
	
	/**
	 * Valid only after readLine, which sets mLineBreak.
	 */
	public byte[] getLineBreak() {
		return mLineBreak.mBytes;
	}
}
