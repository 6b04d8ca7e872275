package com.brirodor.server.io.message;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.server.io.common.DataFormatIOException;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.io.LengthInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Limits a wrapped reader to one message whose byte length comes from a big-endian prefix. With a
 * prefix size of 0 no length is known (-1).
 */
public class MessageLengthTransactionReader extends AbstractTransactionReader {

  private static final Logger LOG = Logger.getLogger(MessageLengthTransactionReader.class);

  private static final String CFG_MSG_LENGTH_PREFIX_SIZE = "MessageLengthPrefixSize";
  private static final String CFG_MSG_LENGTH_PREFIX_INCLUDED = "MessageLengthPrefixIncluded";
  
  private final int      mMsgLengthPrefixSize;
  private final boolean  mMsgLengthPrefixIncluded;
  private TransactionReader mReader;

  public MessageLengthTransactionReader(Configuration configuration,
        TransactionReader reader) throws ConfigurationException {
    // The prefix size defaults to 0, meaning no prefix is read.
    this(configuration, configuration.getValue(CFG_MSG_LENGTH_PREFIX_SIZE, 0),
        configuration.getValue(CFG_MSG_LENGTH_PREFIX_INCLUDED, false), reader);
  }

  /**
   * Constructs a length transaction reader.
   * 
   * @param configuration the configuration for this reader (may be <tt>null</tt>)
   * @param msgLengthPrefixSize the size of the message length prefix in byte. This can be 0 to indicate no size
   *                     or a value greater than 0.
   * @param msgLengthPrefixIncluded indicates whether the length byte prefix is included or not. If included,
   *                                the message length gets reduced by the length of the message length prefix.
   *                                For example, with a 2 byte length prefix of 0x00A2 (162),
   *                                160 = (162 - 2) bytes must be read.
   * @param reader the transaction reader to be wrapped by this reader
   * 
   * @throws ConfigurationException if the property "MessageLengthPrefixSize" is invalid
   */
  public MessageLengthTransactionReader(Configuration configuration, int msgLengthPrefixSize,
        boolean msgLengthPrefixIncluded, TransactionReader reader) throws ConfigurationException {
    
    if (msgLengthPrefixSize < 0) {
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_MSG_LENGTH_PREFIX_SIZE)
          + ": " + msgLengthPrefixSize);
    }
    mMsgLengthPrefixSize = msgLengthPrefixSize;
    mMsgLengthPrefixIncluded = msgLengthPrefixIncluded;
    mReader = reader;
    registerChild(mReader);
    setCharset("ISO-8859-1");
  }
  
  /** {@inheritDoc} */
  @Override
  public TransactionReader copy() {
    MessageLengthTransactionReader copy = (MessageLengthTransactionReader) super.copy();
    // Each copy gets its own wrapped reader, registered as the copy's child, so copies never read
    // through the same child instance.
    copy.mReader = this.mReader.copy();
    copy.registerChild(copy.mReader);
    return copy;
  }

  @Override
  public void read(InputStream in, Transaction transaction) throws DataFormatException, IOException {
    LengthInputStream lin = new LengthInputStream(in);
    // The prefix is read from the raw stream, so its bytes are not counted by lin.
    int length = mMsgLengthPrefixSize > 0 ? readLength(in) : -1;
    lin.setLength(length);
    try {
      mReader.read(lin, transaction);
      long byteLeft = lin.getBytesLeft();
      // Unread bytes inside the declared length are only logged here, not skipped.
      if (byteLeft > 0) {
        LOG.log(mLogPrefix, LogCode.SRV_1515, new Object[] {length, lin.getReadBytes()});
      }
    } catch (EOFException e) {
      // Rethrown with the position and, when a prefix was read, the expected length.
      throw new EOFException("unexpected EOF at position " + lin.getReadBytes()
          + (lin.getLength() < 0 ? "" : ", expected message length " + lin.getLength()));
    } catch (DataFormatIOException e) {
      LOG.log(mLogPrefix, LogCode.SRV_1511, new Object[] {lin.getReadBytes(), e.getMessage()});
      // Without a length prefix the end of the bad message is unknown, so the stream cannot be
      // realigned to the next message.
      if (mMsgLengthPrefixSize == 0) {
        throw new IOException("cannot recover from data format error because no "
            + CFG_MSG_LENGTH_PREFIX_SIZE + " is defined");
      }
      try {
        // Discards the rest of the declared message so the next read starts at the next prefix.
        // The format error is then still reported to the caller.
        long bytesDiscarded = lin.skipUntilEnd();
        if (LOG.isDebugEnabled()) {
          LOG.log(mLogPrefix, LogCode.DBG_DEBUG, new Object[] {String.format("skipped %,d bytes", bytesDiscarded)});
        }
      } catch (IOException e2) {
        throw new IOException("could not skip until the end of message because of: " + e2.getMessage());
      }
      throw new DataFormatException(e.getMessage());
    }
  }
  
  /**
   * Reads the prefix as a big-endian unsigned number. For example, bytes 0x00 0xA2 give 162; if
   * the prefix is included, 160 is returned.
   */
  private int readLength(InputStream in) throws IOException {
    int len = 0;
    for (int i = 0; i < mMsgLengthPrefixSize; i++) {
      int singleByte = in.read();
      if (singleByte < 0) {
        throw new EOFException("unexpected EOF while reading message length prefix");
      }
      len = (len << 8) + singleByte;
    }
    if (mMsgLengthPrefixIncluded) {
      len = len - mMsgLengthPrefixSize;
      // A prefix value smaller than the prefix size would give a negative body length.
      if (len < 0) {
        throw new IOException("invalid read length " + (len + mMsgLengthPrefixSize)
            + ": it must be greater than the length byte prefix (" + mMsgLengthPrefixSize + ")");
      }
    }
    return len;
  }
}
