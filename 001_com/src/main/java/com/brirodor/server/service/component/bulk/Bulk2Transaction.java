/*
 * Exposes the chain Bulk2Record then Record2Transaction as a single component that takes a list of
 * rows. The given Transaction component is passed on to Record2Transaction. All calls reach the
 * chain's head through the shortcut's delegation.
 */
package com.brirodor.server.service.component.bulk;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.core.AbstractComponentShortcut;
import com.brirodor.server.service.component.record.Record2Transaction;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.List;

public class Bulk2Transaction extends AbstractComponentShortcut<List<String[]>, Transaction>
{
  public Bulk2Transaction(final Configuration config, final Component<Transaction, ?, ?> parent) throws ConfigurationException
  {
    super(config, new Bulk2Record(config, new Record2Transaction(config, parent)));
  }
}
