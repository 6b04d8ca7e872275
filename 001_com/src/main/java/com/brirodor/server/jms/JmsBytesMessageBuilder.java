/*
 * Builds JMS BytesMessages whose body is the byte form of a transaction produced by the wrapped
 * TransactionWriter. Apart from creating messages, every method delegates to that writer: whether
 * to send, its resources, the log prefix and variable sorting. getVariables always returns an
 * empty array. Failures are mapped to JMS exception types according to their cause.
 */
package com.brirodor.server.jms;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.Resource;

import java.io.IOException;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * A {@link JmsMessageBuilder} builder that generates a {@link BytesMessage} for every {@link #createJmsMessage(JmsConnection, Session, MessageProducer, Transaction)}.
 */
public class JmsBytesMessageBuilder implements JmsMessageBuilder {

  private final static Logger LOG = Logger.getLogger(JmsBytesMessageBuilder.class);

  /**
   * A shared zero-length array returned by getVariables, so the builder names no variables of its
   * own.
   */
  private final static String[] NO_VARIABLES = new String[0];

  private final TransactionWriter mTransactionWriter;

  private String mLogPrefix;

  public JmsBytesMessageBuilder(final TransactionWriter transactionWriter) throws ConfigurationException {
    mTransactionWriter = transactionWriter;
  }

  @Override
  public Message createEmptyJmsMessage(JmsConnection jmsConnection, Session jmsSession) throws JmsException {
    try {
      return jmsSession.createBytesMessage();
    } catch (JMSException e) {
      throw new JmsException("could not create JMS message", e);
    }
  }

  @Override
  public Message createJmsMessage(JmsConnection jmsConnection, Session jmsSession, MessageProducer producer, Transaction transaction) throws JmsException {
    try {
      BytesMessage msg = jmsSession.createBytesMessage();
      final byte[] bytes = mTransactionWriter.toBytes(transaction);
      if (LOG.isTraceEnabled()) {
        // The trace decodes the body as UTF-8 only for display; the message body is the writer's
        // bytes, unchanged.
        LOG.log(mLogPrefix, LogCode.DBG_TRACE, new Object[] { new String(bytes, "UTF-8") });
      }
      msg.writeBytes(bytes);
      return msg;
    } catch (DataFormatException e) {
      throw new JmsException("could not format content of JMS message: " + e.getMessage());
    } catch (IOException e) {
      throw new JmsException("could not write content of JMS message: " + SysTool.getMessageOrStackTrace(e));
    } catch (JMSException e) {
      throw new JmsConnectionLostException("could not create JMS message", e);
    }
  }
  
  @Override
  public boolean doCreateJmsMessage(Transaction transaction) {
    return mTransactionWriter.doWrite(transaction);
  }
  
  @Override
  public String[] getVariables() {
    return NO_VARIABLES;
  }
  
  @Override
  public Set<Resource> getResources() {
    return mTransactionWriter.getResources();
  }

  @Override
  public void setLogPrefix(String logPrefix) {
    // Kept locally for the trace call in createJmsMessage and also passed on to the writer.
    mLogPrefix = logPrefix;
    mTransactionWriter.setLogPrefix(logPrefix);
  }
  
  @Override
  public void setSortedVariables(boolean sort) {
    mTransactionWriter.setSortedVariables(sort);
  }

}
