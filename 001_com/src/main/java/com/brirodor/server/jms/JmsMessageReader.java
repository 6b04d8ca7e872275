/*
 * Contract for turning a received JMS message into data on a Transaction, exposing the resources
 * and project names involved and accepting a log prefix.
 */
package com.brirodor.server.jms;

import com.brirodor.server.core.Transaction;
import com.brirodor.shared.configuration.Resource;

import java.util.Set;

import javax.jms.Message;

public interface JmsMessageReader {
  public void readJmsMessage(Message inJmsMessage, Transaction inTransaction) throws JmsException;

  public Set<Resource> getResources();

  public Set<String> getProjectNames();

  public void setLogPrefix(String inLogPrefix);
}
