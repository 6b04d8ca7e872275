/*
 * Marks listed variables as consumed without changing their values, one name per onProcess call
 * from the list-based base class.
 */
package com.brirodor.server.plugin.variables;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableListPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Consider variables from a list as consumed
 */
public class TouchPlugin extends AbstractVariableListPlugin {
  /**
   * Constructor, see {@link AbstractVariableListPlugin#AbstractVariableListPlugin(PluginConfiguration, String...)}
   */
  public TouchPlugin(final PluginConfiguration aConfiguration, final String... aInlineParams)
      throws ConfigurationException {
    super(aConfiguration, aInlineParams);
  }

  @Override
  public void onProcess(final Transaction aTransaction, final String aVariable) {
    // Names whose value is null or missing are skipped, so only variables that actually hold a
    // value are flagged as consumed.
    if (aTransaction.getValue(aVariable) != null) {
      aTransaction.setConsumed(aVariable);
    }
  }
}
