/*
 * Splits the request byte stream into messages and passes each one to the child as a
 * MessageStream. Its input is bounded by a big-endian length prefix of MessageLengthPrefixSize
 * bytes, or gets -1 when the size is 0. request keeps the shared output stream and a prefix buffer
 * in fields that response uses to write each reply as prefix plus buffered body, and finish clears
 * them, so calls run request, then responses, then finish. An unread remainder, or a message
 * failing with MessageStreamComponentException, is skipped only when a prefix gives its end.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.profile.Profile;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentEOFException;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.ComponentIOException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.server.service.component.core.EOFAtSafePointException;
import com.brirodor.server.service.component.core.MessageStream;
import com.brirodor.server.service.component.core.MessageStreamComponentException;
import com.brirodor.server.service.component.core.SafePointInputStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.io.LengthInputStream;
import com.brirodor.shared.io.SimpleByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Component for reading messages with prefixed lengths.
 *
 * This component reads a configurable number of length bytes and maps them to
 * message length informations according to the MessageLengthPrefixSize and MessageLengthPrefixIncluded
 * configuration parameters.
 */
public class MessageLengthPrefixStream extends AbstractComponent<ComponentStream, MessageStream> {

	private static final String CFG_MSG_LENGTH_PREFIX_SIZE = "MessageLengthPrefixSize";

	private static final String CFG_MSG_LENGTH_PREFIX_INCLUDED = "MessageLengthPrefixIncluded";

	private final int mMsgLengthPrefixSize;

	private final boolean mMsgLengthPrefixIncluded;

	private OutputStream mOutputStream;

	private byte[] mOutputBuffer;

	public MessageLengthPrefixStream(Configuration config, Component<MessageStream, ?, ?> child)
			throws ConfigurationException {
		super(config, child);
		mMsgLengthPrefixSize = config.getValue(CFG_MSG_LENGTH_PREFIX_SIZE, 0);
		// Zero is allowed and means no prefix; messages then carry no length, and format errors
		// cannot be recovered from.
		if(mMsgLengthPrefixSize < 0) {
			throw new ConfigurationException("invalid "+config.getParameter(CFG_MSG_LENGTH_PREFIX_SIZE)+": "+mMsgLengthPrefixSize);
		}
		mMsgLengthPrefixIncluded = config.getValue(CFG_MSG_LENGTH_PREFIX_INCLUDED, false);
	}

	public MessageLengthPrefixStream(Configuration config, String configProfile, Component<MessageStream, ?, ?> child)
			throws ConfigurationException {
		// Builds the configuration from the named profile under the same configuration name;
		// getProfile turns profile read or parse failures into ConfigurationException.
		this(Configuration.valueOf(config.getName(), getProfile(configProfile), ""), child);
	}

	@Override
	public void request(ComponentStream componentStream) throws ComponentException {
		// If a previous request left these fields set because finish was never called, this
		// assertion fails when assertions are enabled.
		assert mOutputStream == null && mOutputBuffer == null;

		mOutputStream = componentStream.getOutputStream();
		// writeLength reuses this single buffer, exactly the prefix size, for every reply of this
		// request.
		mOutputBuffer = mMsgLengthPrefixSize > 0 ? new byte[mMsgLengthPrefixSize] : null;
		mChild.handleProperty(ComponentProperties.outputStream, mOutputStream);

		SafePointInputStream safePointInputStream = new SafePointInputStream(
				new BufferedInputStream(componentStream.getInputStream())
		);
		LengthInputStream lengthInputStream = new LengthInputStream(safePointInputStream);
		int msgLength = -1;
		while(true) {

			try {
				// The safe point is marked before each prefix; the EOFAtSafePointException caught
				// below is the loop's only normal exit.
				safePointInputStream.setSafePoint();
				msgLength = mMsgLengthPrefixSize > 0 ? readLength(safePointInputStream) : -1;
				lengthInputStream.setLength(msgLength);

				// Each message gets a fresh in-memory output starting at 8192 bytes, which
				// response later copies to the real output.
				mChild.request(
						new MessageStream(lengthInputStream, new SimpleByteArrayOutputStream(8192))
				);

				// The child left part of the message unread. The expected and actual counts are
				// logged and the rest of the message is skipped.
				if(lengthInputStream.getBytesLeft() > 0) {
					log(LogCode.SRV_1515, msgLength, lengthInputStream.getReadBytes());
					// Without a prefix the end is unknown, so nothing is skipped and the next
					// round reads on from where the child stopped.
					if(mMsgLengthPrefixSize > 0) {
						lengthInputStream.skipUntilEnd();
					}
				}
			}
			catch(IOException ex) {
				throw new ComponentIOException("could not read message length because of: " + ex.getMessage());
			}
			catch(EOFAtSafePointException ex) {
				break;
			}
			catch(ComponentEOFException ex) {
				// Rethrown with the count of bytes read in this message and, when a prefix gave
				// one, the expected length.
				throw new ComponentEOFException(
						"unexpected EOF at position " + lengthInputStream.getReadBytes() +
                                (lengthInputStream.getLength() < 0 ? "" : ", expected message length " + lengthInputStream.getLength())
				);
			}
			catch(MessageStreamComponentException ex) {
				log(LogCode.SRV_1511, lengthInputStream.getReadBytes(), ex.getMessage());

				/* Without a prefixed length the end of the broken message is unknown, so it cannot be skipped. */
				if(mMsgLengthPrefixSize == 0) {
					throw new ComponentException("cannot recover from data format error because no " + CFG_MSG_LENGTH_PREFIX_SIZE + " is defined");
				}

				// try to skip until successful end of the message or unexpected end of the stream
				try {
					// After skipping, the loop goes on to the next prefix, so one malformed
					// message does not end the request.
					final long skipBytes = lengthInputStream.skipUntilEnd();
					if(isDebugEnabled()) {
						log(LogLevel.DEBUG, String.format("skipped %,d bytes", skipBytes));
					}
				}
				catch(IOException ex2) {
					throw new ComponentIOException("could not skip until the end of message because of: " + ex2.getMessage());
				}
			}
		}
	}

	@Override
	public void response(MessageStream messageStream) throws ComponentException {
		try {
			SimpleByteArrayOutputStream output = messageStream.getOutputStream();
			// With size 0 the body is copied with no prefix, and an empty body never gets a
			// prefix.
			if(mMsgLengthPrefixSize > 0) {
				final int outSize = output.size();
				if(outSize > 0) {
					writeLength(mOutputStream, outSize);
				}
			}
			output.writeTo(mOutputStream);
		}
		catch(IOException e) {
			throw new ComponentIOException(e.getMessage());
		}
	}

	@Override
	public void finish() throws ComponentException {
		try {
			super.finish();
		}
		finally {
			// Clearing in finally lets the next request pass its assertion even when super.finish
			// throws.
			mOutputStream = null;
			mOutputBuffer = null;
		}
	}

	private int readLength(InputStream in) throws IOException {
		int msgLength = 0;
		for(int i = 0; i < mMsgLengthPrefixSize; i++) {
			// Bytes are combined big-endian: a prefix of 0x01 0x02 with size 2 gives 258, or 256
			// when the prefix counts itself.
			msgLength <<= 8;
			int b = in.read();
			if(b < 0) {
				throw new EOFException("unexpected EOF while reading the message length prefix");
			}
			msgLength += b;
		}
		if(mMsgLengthPrefixIncluded) {
			msgLength -= mMsgLengthPrefixSize;
			// With size 2, an included value of 1 would leave -1, so it is rejected.
			if(msgLength < 0) {
				throw new IOException("invalid read length " + (msgLength + mMsgLengthPrefixSize) + ": it must be greater than the length byte prefix (" + mMsgLengthPrefixSize + ")");
			}
		}
		return msgLength;
	}

	private void writeLength(OutputStream out, int msgLength) throws IOException {
		if(mMsgLengthPrefixIncluded) {
			msgLength += mMsgLengthPrefixSize;
		}
		// Fills the buffer from its last index, so the least significant byte goes last: 258 with
		// size 2 becomes 0x01 0x02. Bits above the prefix size are dropped.
		for(int i = mMsgLengthPrefixSize - 1; i >= 0; i--) {
			mOutputBuffer[i] = (byte)(msgLength & 0xff);
			msgLength >>= 8;
		}
		out.write(mOutputBuffer);
	}

	private static Profile getProfile(String configProfile) throws ConfigurationException {
		try {
			return new Profile(configProfile);
		}
		catch(IOException e) {
			throw new ConfigurationException(e.getMessage());
		}
		catch(ParseException e) {
			throw new ConfigurationException(e.getMessage());
		}
	}
}
