/*
 * Moves a variable's value to a new name for each source and target pair passed to onProcess. The
 * source is removed before the target is set.
 */
package com.brirodor.server.plugin.variables;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Rename variable
 *
 */
public class RenamePlugin extends AbstractVariableMapPlugin {
  /**
   * Constructor, see {@link AbstractVariableMapPlugin#AbstractVariableMapPlugin(PluginConfiguration, String...)}
   */
  public RenamePlugin(final PluginConfiguration aConfiguration, final String... aInlineParams)
      throws ConfigurationException {
    super(aConfiguration, aInlineParams);
    removeEquals();
  }

  @Override
  public void onProcess(final Transaction aTransaction, final String aFrom, final String aTo) {
    final Object lValue = aTransaction.getValue(aFrom);
    // A null or missing source is skipped, leaving the target as it was. Because removal comes
    // before set, a pair with matching names keeps its value instead of losing it.
    if (lValue != null) {
      aTransaction.removeVariable(aFrom);
      aTransaction.set(aTo, lValue);
    }
  }
}
