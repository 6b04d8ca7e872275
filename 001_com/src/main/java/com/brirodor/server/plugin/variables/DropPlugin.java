/*
 * Removes a variable from the transaction for each name that the list-based base class passes to
 * onProcess. That base class is built from the configuration and the inline parameters.
 */
package com.brirodor.server.plugin.variables;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableListPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Remove a list of variables from context
 *
 */
public class DropPlugin extends AbstractVariableListPlugin {
  /**
   * Constructor, see {@link AbstractVariableListPlugin#AbstractVariableListPlugin(PluginConfiguration, String...)}
   */
  public DropPlugin(final PluginConfiguration aConfiguration, final String... aInlineParams)
      throws ConfigurationException {
    super(aConfiguration, aInlineParams);
  }

  @Override
  public void onProcess(final Transaction aTransaction, final String aVariable) {
    // Unlike copy and touch, there is no presence check here, so an absent name is left for the
    // transaction to handle.
    aTransaction.removeVariable(aVariable);
  }
}
