/*
 * Takes no result and reads no configuration of its own. Each transaction is asked to remove every
 * variable it treats as empty.
 */
package com.brirodor.server.plugin.variables;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;

/**
 * Remove all empty variables
 */
public class DropAllEmptyPlugin extends AbstractPlugin<Void> {
  /**
   * Constructor, see {@link AbstractPlugin#AbstractPlugin(PluginConfiguration)}
   */
  public DropAllEmptyPlugin(final PluginConfiguration aConfiguration) {
    super(aConfiguration);
  }

  @Override
  public Void onProcess(final Transaction aTransaction) {
    aTransaction.removeAllEmptyVariables();
    return null;
  }
}
