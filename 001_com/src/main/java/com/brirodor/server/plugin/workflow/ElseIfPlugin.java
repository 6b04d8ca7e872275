package com.brirodor.server.plugin.workflow;

import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;

/**
 * Same as {@link IfPlugin}, named different for readability of project files
 */
public class ElseIfPlugin extends IfPlugin {
  /**
   * Constructor, see {@link IfPlugin#IfPlugin(PluginConfiguration, Plugin, Plugin, Plugin)}
   */
  public ElseIfPlugin(final PluginConfiguration aConfiguration, final Plugin<Boolean> aValuePlugin, //NOPMD
      final Plugin<?> aThenPlugin, final Plugin<?> aElsePlugin) {
    // Behaves exactly as IfPlugin; only the type name differs.
    super(aConfiguration, aValuePlugin, aThenPlugin, aElsePlugin);
  }

  /**
   * Constructor, see {@link IfPlugin#IfPlugin(PluginConfiguration, Plugin, Plugin)}
   */
  public ElseIfPlugin(final PluginConfiguration aConfiguration, final Plugin<Boolean> aValuePlugin, //NOPMD
      final Plugin<?> aThenPlugin) {
    // Without an else branch, a false condition runs nothing.
    super(aConfiguration, aValuePlugin, aThenPlugin);
  }
}
