package com.brirodor.server.io.message;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.AbstractTransactionOutputStreamWriter;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.io.SimpleByteArrayOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the wrapped writer's output behind a big-endian length prefix of mMsgLengthPrefixSize
 * bytes. With size 0 the output passes through unchanged.
 */
public class MessageLengthTransactionWriter extends AbstractTransactionOutputStreamWriter {

  private static final String CFG_MSG_LENGTH_PREFIX_SIZE = "MessageLengthPrefixSize";
  private static final String CFG_MSG_LENGTH_PREFIX_INCLUDED = "MessageLengthPrefixIncluded";
  
  private final int      mMsgLengthPrefixSize;
  private final boolean  mMsgLengthPrefixIncluded;
  private TransactionWriter mWriter;
  private byte[]         mOutputBuffer;

  /**
   * Constructs a length transaction writer.
   *
   * @param configuration the configuration for this writer
   * @param writer the transaction writer to be wrapped by this writer
   *
   * @throws ConfigurationException if the property "MessageLengthPrefixSize" is invalid
   */
  public MessageLengthTransactionWriter(Configuration configuration,
        TransactionWriter writer) throws ConfigurationException {
    this(configuration, configuration.getValue(CFG_MSG_LENGTH_PREFIX_SIZE, 0),
        configuration.getValue(CFG_MSG_LENGTH_PREFIX_INCLUDED, false), writer);
  }

  /**
   * Constructs a length transaction writer.
   * 
   * @param configuration the configuration for this writer (may be <tt>null</tt>)
   * @param msgLengthPrefixSize the size of the message length prefix in byte. This can be 0 to indicate no size
   *                     or a value greater than 0.
   * @param msgLengthPrefixIncluded indicates whether the length byte prefix is included or not. If included,
   *                                the message length gets increased by the length of the message length prefix.
   *                                For example, if there are 160 bytes after a 2 byte length prefix field,
   *                                then the length prefix is going to be 0x00A2 (162)
   * @param writer the transaction writer to be wrapped by this writer
   * 
   * @throws ConfigurationException if the property "MessageLengthPrefixSize" is invalid
   */
  public MessageLengthTransactionWriter(Configuration configuration, int msgLengthPrefixSize,
        boolean msgLengthPrefixIncluded, TransactionWriter writer) throws ConfigurationException {
    
    if (msgLengthPrefixSize < 0) {
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_MSG_LENGTH_PREFIX_SIZE)
          + ": " + msgLengthPrefixSize);
    }
    mMsgLengthPrefixSize = msgLengthPrefixSize;
    mMsgLengthPrefixIncluded = msgLengthPrefixIncluded;
    // A scratch buffer for the prefix, reused on every write. None is needed when there is no
    // prefix.
    mOutputBuffer = mMsgLengthPrefixSize > 0 ? new byte[mMsgLengthPrefixSize] : null;
    mWriter = writer;
    registerChild(mWriter);
  }
  
  /** {@inheritDoc} */
  @Override
  public TransactionWriter copy() {
    MessageLengthTransactionWriter copy = (MessageLengthTransactionWriter) super.copy();
    // A copy gets its own prefix buffer and wrapped writer, so copies never write into the same
    // buffer.
    copy.mOutputBuffer = mMsgLengthPrefixSize > 0 ? new byte[mMsgLengthPrefixSize] : null;
    copy.mWriter = this.mWriter.copy();
    copy.registerChild(copy.mWriter);
    return copy;
  }

  @Override
  public void write(OutputStream out, Transaction transaction) throws DataFormatException, IOException {
    if (mMsgLengthPrefixSize > 0) {
      // The body is buffered first because its length must be written before it.
      SimpleByteArrayOutputStream mout = new SimpleByteArrayOutputStream(8192);  // capture message
      mWriter.write(mout, transaction);
      int writtenBytes = mout.size();
      // An empty body produces no output at all, not even a zero prefix.
      if (writtenBytes > 0) {
        writeLength(out, writtenBytes);
        mout.writeTo(out);
      }
    } else {
      mWriter.write(out, transaction);
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean doWrite(Transaction transaction) {
    return mWriter.doWrite(transaction);
  }

  
  /**
   * Fills the buffer from the last byte backwards. For example, 160 body bytes with an included
   * 2-byte prefix give 162, written as 0x00 0xA2.
   */
  private void writeLength(OutputStream out, int len) throws IOException {
    if (mMsgLengthPrefixIncluded) {
      len = len + mMsgLengthPrefixSize;
    }
    for (int i = mMsgLengthPrefixSize -1; i >= 0; i--) {
      mOutputBuffer[i] = (byte) (len & 0xFF);
      len = len >> 8;
    }
    out.write(mOutputBuffer);
  }
}
