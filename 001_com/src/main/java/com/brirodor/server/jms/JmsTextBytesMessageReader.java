/*
 * Turns a received JMS reply into values of a transaction by handing its body to a
 * TransactionReader: text messages as a string, bytes messages as a stream over a copy of the
 * body. Any other message type is rejected. Parse, I/O and JMS failures are all rethrown as
 * JmsException carrying the cause's text, so callers handle a single exception type.
 */
package com.brirodor.server.jms;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeMap;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class JmsTextBytesMessageReader implements JmsMessageReader {

  private static final Logger LOG = Logger.getLogger(JmsTextBytesMessageReader.class);

  private final TransactionReader mTransactionReader;

  /**
   * Null until setLogPrefix() is called, which also passes the same prefix on to the transaction
   * reader.
   */
  private String mLogPrefix;

  public JmsTextBytesMessageReader(final TransactionReader transactionReader) throws ConfigurationException {
    mTransactionReader = transactionReader;
  }

  @Override
  public void readJmsMessage(final Message jmsMessage, final Transaction transaction) throws JmsException {
    try {
      if (jmsMessage instanceof TextMessage) {
        final String messageStr = ((TextMessage) jmsMessage).getText();
        if (LOG.isTraceEnabled()) {
          LOG.log(mLogPrefix, LogCode.DBG_TRACE, messageStr);
        }
        mTransactionReader.read(messageStr, transaction);
      } else if (jmsMessage instanceof BytesMessage) {
        final BytesMessage bytesMessage = (BytesMessage) jmsMessage;
        // The body is read into one array sized from the body length, so the reader gets it as a
        // single stream.
        final byte[] messageBytes = new byte[(int) bytesMessage.getBodyLength()];
        bytesMessage.readBytes(messageBytes);
        if (LOG.isTraceEnabled()) {
          // UTF-8 is used only to render the trace line; the reader itself gets the raw bytes.
          LOG.log(mLogPrefix, LogCode.DBG_TRACE, new String(messageBytes, "UTF-8"));
        }
        mTransactionReader.read(new ByteArrayInputStream(messageBytes), transaction);
      } else {
        throw new JmsException("invalid type of received message: " + jmsMessage.getClass().getSimpleName());
      }
    } catch (final DataFormatException dfe) {
      throw new JmsException("could not parse the content of the JMS message: " + dfe.getMessage());
    } catch (final IOException ie) {
      throw new JmsException("could not read the content of the JMS message: " + SysTool.getMessageOrStackTrace(ie));
    } catch (final JMSException jme) {
      throw new JmsException("error getting content of JMS message", jme);
    }

    if (LOG.isTraceEnabled()) {
      // log the values sorted by name
      LOG.log(mLogPrefix, LogCode.DBG_TRACE, new TreeMap<>(transaction.getValues()));
    }
  }

  @Override
  public Set<Resource> getResources() {
    return mTransactionReader.getResources();
  }

  @Override
  public Set<String> getProjectNames() {
    return mTransactionReader.getProjectNames();
  }

  @Override
  public void setLogPrefix(final String logPrefix) {
    mLogPrefix = logPrefix;
    mTransactionReader.setLogPrefix(logPrefix);
  }
}
