package com.brirodor.server.plugin.workflow;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractCompositePlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;

/**
 * Helps building workflows with different paths depending on the result of a condition plugin.
 */
public class IfPlugin extends AbstractCompositePlugin<Void> {
  private Plugin<Boolean> mConditionPlugin;
  private Plugin<?> mThenPlugin;
  private Plugin<?> mElsePlugin;

  /**
   * Constructor
   *
   * @param aConfiguration
   *          plugin's configuration
   * @param aValuePlugin
   *          plugin returning the boolean condition
   * @param aThenPlugin
   *          plugin executed if the value is true
   * @param aElsePlugin
   *          plugin executed otherwise, if defined
   */
  public IfPlugin(final PluginConfiguration aConfiguration, final Plugin<Boolean> aValuePlugin, //NOPMD
      final Plugin<?> aThenPlugin, final Plugin<?> aElsePlugin) {
    super(aConfiguration, aValuePlugin, aThenPlugin, aElsePlugin);
    mConditionPlugin = aValuePlugin;
    // mPlugins holds the arguments in order: condition, then branch, else branch.
    mThenPlugin = mPlugins[1];
    mElsePlugin = mPlugins[2];
  }

  /**
   * Constructor, see {@link #IfPlugin(PluginConfiguration, Plugin, Plugin, Plugin)}
   */
  public IfPlugin(final PluginConfiguration aConfiguration, final Plugin<Boolean> aValuePlugin, //NOPMD
      final Plugin<?> aThenPlugin) {
    super(aConfiguration, aValuePlugin, aThenPlugin);
    mConditionPlugin = aValuePlugin;
    mThenPlugin = mPlugins[1];
    mElsePlugin = null;
  }

  @Override
  public IfPlugin copy() throws CheckedPluginException, InterruptedException {
    // The fields are rebound to the copy's own mPlugins, so the copy runs its own nested plugins
    // and not those of the instance it was copied from.
    final IfPlugin lNewPlugin = (IfPlugin) super.copy();
    lNewPlugin.mConditionPlugin = (Plugin<Boolean>) lNewPlugin.mPlugins[0];
    lNewPlugin.mThenPlugin = lNewPlugin.mPlugins[1];
    // Length 3 only when built with an else branch.
    lNewPlugin.mElsePlugin = lNewPlugin.mPlugins.length > 2 ? lNewPlugin.mPlugins[2] : null;
    return lNewPlugin;
  }

  @Override
  public Void onProcess(final Transaction aTransaction) throws CheckedPluginException, InterruptedException {
    // The Boolean is unboxed, so a null result throws NullPointerException.
    if (mConditionPlugin.process(aTransaction)) {
      mThenPlugin.process(aTransaction);
    } else if (mElsePlugin != null) {
      mElsePlugin.process(aTransaction);
    }
    return null;
  }
}
