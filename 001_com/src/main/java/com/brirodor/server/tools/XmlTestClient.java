package com.brirodor.server.tools;

import com.brirodor.server.tools.testclient.TestClientConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XmlTestClient extends AbstractTestClient {
	private static final String DATA_END_TAG = "</Data>";

	// Test methods
	// ************
	/**
	 * Main entry point
	 * @param args command line arguments
	 */
	public static void main(final String[] args) {
		main(XmlTestClient.class, args);
	}

	// Private Constants
	// *****************
	private static final char NEWLINE = 0x0a; // == LF '\n'

	// Instance variables
	// ******************
	private final StringBuilder mStringBuilder = new StringBuilder(1024);
	private final RingBuffer mDataRingBuffer = new RingBuffer(DATA_END_TAG);
	private int mLoop = 0;

	// Constructors
	// ************
	/**
	 * Creates a dummy object for testing.
	 */
	public XmlTestClient() {
		super();
	}

	/**
	 * Creates a test client.
	 * @param pConfiguration determines the configuration read by the configuration file
	 * @param pQueue determines queue of the test client controller where data items are retrieved from
	 * @param pClientId unique id of the client
	 */
	public XmlTestClient(final TestClientConfiguration pConfiguration, final TestClientQueue pQueue, final int pClientId) {
		super(pConfiguration, pQueue, pClientId);
	}

	// Test methods
	// ************
	/**
	 * Writes the XML request header (on the first call) and a data block to the stream
	 */
	@Override
	protected void writeRequest(final OutputStream pOutputStream) throws IOException {
		mStringBuilder.setLength(0);
		// The XML header is written only on the first call. Later calls add only Data blocks
		// inside the same open Project element.
		if (mLoop == 0) {
			// Appending the NEWLINE char to a string literal yields a "\n" line end.
			mStringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + NEWLINE);
			mStringBuilder.append("<RSDecEng>" + NEWLINE);
			mStringBuilder.append("  <RequestCalc>" + NEWLINE);
			mStringBuilder.append("    <Id>DID_").append(getClientId()).append("</Id>" + NEWLINE);
			mStringBuilder.append("    <Project>" + NEWLINE);
			mStringBuilder.append("      <Name>").append(getProject()).append("</Name>" + NEWLINE);
			final String rev = getRevision();
			if (rev != null) {
				mStringBuilder.append("      <Revision>").append(rev).append("</Revision>" + NEWLINE);
			}
		}

		final String[] names = getFieldNames();
		final String[] values = getFieldValues();
		// The count comes from the names, so values must have at least as many entries.
		final int count = names.length;
		mStringBuilder.append("      <Data>" + NEWLINE);
		// The Data Id is the zero-based number of this call.
		mStringBuilder.append("        <Id>").append(mLoop).append("</Id>" + NEWLINE);
		mStringBuilder.append("        <Count>").append(count).append("</Count>" + NEWLINE);
		for (int i = 0; i < count; i++) {
			mStringBuilder.append("        <Var>" + NEWLINE);
			mStringBuilder.append("          <Name>").append(names[i]).append("</Name>" + NEWLINE);
			mStringBuilder.append("          <Value>").append(values[i]).append("</Value>" + NEWLINE);
			mStringBuilder.append("        </Var>" + NEWLINE);
		}
		mStringBuilder.append("      </Data>" + NEWLINE);
		// The whole block is built first and then written in a single call.
		pOutputStream.write(mStringBuilder.toString().getBytes("UTF-8"));
		mLoop++;
	}

	/**
	 * Completes the Data Request
	 */
	@Override
	protected void finishRequest(final OutputStream pOutputStream) throws IOException {
		// The closing tags are written only if at least one writeRequest opened the document.
		if (mLoop > 0) {
			mStringBuilder.setLength(0);
			mStringBuilder.append("    </Project>" + NEWLINE);
			mStringBuilder.append("  </RequestCalc>" + NEWLINE);
			mStringBuilder.append("</RSDecEng>" + NEWLINE);
			pOutputStream.write(mStringBuilder.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Reads the response until the end tag of a data block has been received.
	 * @param pInputStream input stream where the (asynchronous) result is expected
	 * @return true if a data end tag was found, false if the end of the stream was reached
	 */
	@Override
	protected boolean readResponse(final InputStream pInputStream) throws IOException {
		// Reads byte by byte and stops right after the first end tag, leaving the rest in the
		// stream. The ring buffer keeps its contents across calls, so a tag split between two
		// calls still matches.
		int ch = pInputStream.read();
		while (ch != -1) { // not read complete?
			mDataRingBuffer.set((char)ch);
			if (mDataRingBuffer.match()) {
				return true;
			}
			ch = pInputStream.read();
		}
		return false;
	}

	// Sub class (ringbuffer)
	// **********************
	/**
	 * Character ringbuffer to check a match of the received data. This is rude and simple solution but for testing only...
	 */
	private static final class RingBuffer {
		// Instance variables
		// ******************
		private final char[] mMatchChars;
		private final char[] mBuffer;
		private final int mLength;
		private int mOffset;
		private int mSize;

		// Constructors
		// ************
		/**
		 * Creates the internal array
		 * @param pMatchString expected match string
		 */
		private RingBuffer(final String pMatchString) {
			mMatchChars = pMatchString.toCharArray();
			mLength = mMatchChars.length;
			mBuffer = new char[mLength];
		}

		// Test methods
		// ************
		/**
		 * Sets the character into the ring buffer
		 */
		private void set(final char pChar) {
			// Once the buffer is full, mOffset points at the oldest character.
			mBuffer[mOffset] = pChar;
			mOffset++;
			if (mOffset == mLength) {
				mOffset = 0;
			}
			if (mSize < mLength) {
				mSize++;
			}
		}

		/**
		 * Returns true if the ring buffer matches the expected string
		 */
		private boolean match() {
			// No match is possible until as many characters as the tag length ("</Data>" is 7)
			// have been seen.
			if (mSize != mLength) {
				return false;
			}
			// Compares from the oldest character onward, wrapping at the end of the array.
			for (int i = 0, j = mOffset; i < mSize; i++, j++) {
				if (j == mLength) {
					j = 0;
				}
				if (mBuffer[j] != mMatchChars[i]) {
					return false;
				}
			}
			return true;
		}
	}
}
