/*
 * Builds the chain CsvStream2Record, then Record2Transaction, in front of the given child, so that
 * a CSV byte stream arrives at the child as a sequence of Transactions.
 */
package com.brirodor.server.service.component.stream;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.core.AbstractComponentShortcut;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.server.service.component.record.Record2Transaction;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class CsvStream2Transaction extends AbstractComponentShortcut<ComponentStream,Transaction> {

  public CsvStream2Transaction(Configuration configuration, Component<Transaction,?,?> child) throws ConfigurationException {
    super(configuration, 
        // wrap child:
        // [ComponentStream-->String[]-->Transaction]
        new CsvStream2Record(configuration, 
            new Record2Transaction(configuration, child)
            ));
  }
  
}
