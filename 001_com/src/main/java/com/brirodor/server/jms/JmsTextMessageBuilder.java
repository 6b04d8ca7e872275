/*
 * Builds JMS text messages whose body is a transaction written to a string by a TransactionWriter,
 * and builds empty text messages on request. Failures are mapped so that JmsMessageSender can tell
 * them apart. A JMSException while creating the message becomes JmsConnectionLostException, which
 * makes the sender reconnect and retry. Formatting and I/O errors stay plain JmsException, which
 * its sender thread logs before dropping the transaction.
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

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class JmsTextMessageBuilder implements JmsMessageBuilder {

  private static final Logger LOG = Logger.getLogger(JmsTextMessageBuilder.class);

  /**
   * Shared empty array: this builder exposes no variables.
   */
  private static final String[] NO_VARIABLES = new String[0];

  private final TransactionWriter mTransactionWriter;

  /**
   * Null until setLogPrefix() is called.
   */
  private String mLogPrefix;

  public JmsTextMessageBuilder(final TransactionWriter transactionWriter) throws ConfigurationException {
    mTransactionWriter = transactionWriter;
  }

  @Override
  public Message createEmptyJmsMessage(final JmsConnection jmsConnection, final Session session) throws JmsException {
    try {
      // Here a JMSException stays a plain JmsException, unlike in createJmsMessage(), so it is not
      // treated as connection loss.
      return session.createTextMessage();
    } catch (final JMSException jme) {
      throw new JmsException("could not create JMS message", jme);
    }
  }

  @Override
  public Message createJmsMessage(final JmsConnection jmsConnection, final Session session, final MessageProducer messageProducer, final Transaction transaction) throws JmsException {
    try {
      // The text is built and trace-logged before the session is used, so formatting errors
      // surface before any JMS call.
      final String str = mTransactionWriter.toString(transaction);
      if (LOG.isTraceEnabled()) {
        LOG.log(mLogPrefix, LogCode.DBG_TRACE, str);
      }
      return session.createTextMessage(str);
    } catch (final DataFormatException dfe) {
      throw new JmsException("could not format content of JMS message: " + dfe.getMessage());
    } catch (final IOException ie) {
      throw new JmsException("could not write content of JMS message: " + SysTool.getMessageOrStackTrace(ie));
    } catch (final JMSException jme) {
      throw new JmsConnectionLostException("could not create JMS message", jme);
    }
  }

  @Override
  public boolean doCreateJmsMessage(final Transaction transaction) {
    // Whether the transaction is sent at all is left to the writer.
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
  public void setLogPrefix(final String logPrefix) {
    mLogPrefix = logPrefix;
    mTransactionWriter.setLogPrefix(logPrefix);
  }

  @Override
  public void setSortedVariables(final boolean sortVariables) {
    mTransactionWriter.setSortedVariables(sortVariables);
  }
}
