package com.brirodor.server.plugin.workflow;

import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;

/**
 * Same as {@link SequencePlugin}, named different for readability of project files
 */
public class ElsePlugin extends SequencePlugin {
  /**
   * Constructor, see {@link SequencePlugin#SequencePlugin(PluginConfiguration, Plugin...)}
   */
  public ElsePlugin(final PluginConfiguration aConfiguration, final Plugin<?>... aPlugins) {
    // Runs the given plugins exactly as SequencePlugin does; only the type name differs.
    super(aConfiguration, aPlugins);
  }
}
