/*
 * Splits a character stream into lines ended by CR, LF or CRLF and drops the terminators. A CR
 * sets mSkipLF, so an LF at the start of the next scan is skipped even if it arrives in a later
 * buffer fill. toString exposes the buffered characters not yet returned as lines.
 */
package com.brirodor.shared.io;

import java.io.IOException;
import java.io.Reader;

public class LineReader {

	private final Reader mReader;
	private final char[] mBuffer;
	private final StringBuilder mLineBuilder;
	private int mNumChars;
	private int mNextChar;

	private boolean mSkipLF;

	public LineReader(final Reader in) {
		this(in, 8192);
	}

	public LineReader(final Reader in, final int bufferSize) {
		super();
		mLineBuilder = new StringBuilder();
		// A value of -1 makes the first readLine fill the buffer and makes toString return ""
		// until then.
		mNumChars = -1;
		mNextChar = 0;
		mSkipLF = false;

		mReader = in;
		mBuffer = new char[bufferSize];
	}

	public String readLine() throws IOException {
		mLineBuilder.setLength(0);

		while (true) {
			if (mNextChar >= mNumChars) {
				do {
					mNumChars = mReader.read(mBuffer, 0, mBuffer.length);

					/*
					 * Read again until data or the end of the stream arrives.
					 */
				} while (mNumChars == 0);
				mNextChar = 0;
			}

			// At end of stream a partial last line is returned, and after that null.
			if (mNumChars == -1) {
				return mLineBuilder.length() > 0 ? mLineBuilder.toString() : null;
			}

			if (mSkipLF && mBuffer[mNextChar] == '\n') {
				mNextChar++;
			}
			mSkipLF = false;

			final int startNextChar = mNextChar;
			chscan: while (true) {
				if (mNextChar >= mNumChars) {
					break chscan;
				}

				final char c = mBuffer[mNextChar];
				if (c == '\r' || c == '\n') {
					if (c == '\r') {
						mSkipLF = true;
					}
					mLineBuilder.append(mBuffer, startNextChar, mNextChar - startNextChar);
					mNextChar++;
					return mLineBuilder.toString();
				}
				mNextChar++;
			}
			// No terminator was found in this fill, so the partial line is kept and the loop fills
			// the buffer again.
			mLineBuilder.append(mBuffer, startNextChar, mNextChar - startNextChar);
		}
	}

	public void close() throws IOException {
		mReader.close();
	}

	@Override
	public String toString() {
		if (mNumChars == -1) {
			return "";
		}

		// Skipping a pending LF here moves mNextChar, so calling toString changes where the next
		// readLine starts.
		if (mSkipLF && mNextChar < mNumChars && mBuffer[mNextChar] == '\n') {
			mNextChar++;
		}
		return new String(mBuffer, mNextChar, mNumChars - mNextChar);
	}
}
