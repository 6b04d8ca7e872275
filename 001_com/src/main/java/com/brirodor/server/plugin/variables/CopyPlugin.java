/*
 * Copies a variable's value from a source name to a target name for each pair passed to onProcess.
 * The source keeps its value but is marked consumed.
 */
package com.brirodor.server.plugin.variables;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Copy variable
 *
 */
public class CopyPlugin extends AbstractVariableMapPlugin {
  /**
   * Constructor, see {@link AbstractVariableMapPlugin#AbstractVariableMapPlugin(PluginConfiguration, String...)}
   */
  public CopyPlugin(final PluginConfiguration aConfiguration, final String... aInlineParams)
      throws ConfigurationException {
    super(aConfiguration, aInlineParams);
    removeEquals();
  }

  @Override
  public void onProcess(final Transaction aTransaction, final String aFrom, final String aTo) {
    final Object lValue = aTransaction.getValue(aFrom);
    // A null or missing source is skipped, so the target keeps whatever it held before and the
    // source is not marked consumed.
    if (lValue != null) {
      aTransaction.setConsumed(aFrom);
      aTransaction.set(aTo, lValue);
    }
  }
}
