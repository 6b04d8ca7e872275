/*
 * Evaluates a logical AND over two or more boolean child plug-ins. It processes them in order
 * against the same transaction and stops at the first one that yields false.
 */
package com.brirodor.server.plugin.bool;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractCompositePlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

public class AndPlugin extends AbstractCompositePlugin<Boolean> {

    private Plugin<Boolean>[] mBoolPlugins;

    public AndPlugin(PluginConfiguration cfg, Plugin<Boolean>... boolPlugins) throws ConfigurationException {
        super(cfg, boolPlugins);
        // The check runs after super() because that call must come first; zero or one child is
        // rejected as a configuration error.
        if (boolPlugins.length < 2) {
            throw new ConfigurationException("at least two boolean plug-ins are required");
        }
        mBoolPlugins = boolPlugins;
    }

    @Override
    public Boolean onProcess(Transaction trx) throws CheckedPluginException, InterruptedException {
        for (Plugin<Boolean> boolPlugin : mBoolPlugins) {
            // Short-circuit: children after the first false are not processed at all.
            if (!boolPlugin.process(trx)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public AndPlugin copy() throws CheckedPluginException, InterruptedException {
        AndPlugin copy = (AndPlugin) super.copy();
        // Re-points mBoolPlugins at the copy's mPlugins, so the copy iterates the same children
        // array that its superclass state holds.
        copy.mBoolPlugins = (Plugin<Boolean>[]) copy.mPlugins;
        return copy;
    }

}
