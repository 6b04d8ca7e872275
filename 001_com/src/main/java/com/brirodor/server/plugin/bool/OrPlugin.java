/*
 * Evaluates a logical OR over two or more boolean child plug-ins. It processes them in order and
 * returns true as soon as one yields true, and false only if all yield false.
 */
package com.brirodor.server.plugin.bool;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractCompositePlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

public class OrPlugin extends AbstractCompositePlugin<Boolean> {

    private Plugin<Boolean>[] mBoolPlugins;

    public OrPlugin(PluginConfiguration cfg, Plugin<Boolean>... boolPlugins) throws ConfigurationException {
        super(cfg, boolPlugins);
        // Fewer than two children is a configuration error; the check follows super() because that
        // call must come first.
        if (boolPlugins.length < 2) {
            throw new ConfigurationException("at least two boolean plug-ins are required");
        }
        mBoolPlugins = boolPlugins;
    }

    @Override
    public Boolean onProcess(Transaction trx) throws CheckedPluginException, InterruptedException {
        for (Plugin<Boolean> boolPlugin : mBoolPlugins) {
            if (boolPlugin.process(trx)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public OrPlugin copy() throws CheckedPluginException, InterruptedException {
        OrPlugin copy = (OrPlugin) super.copy();
        // Keeps mBoolPlugins pointing at the copy's mPlugins, so the copy iterates the same
        // children array as its superclass state.
        copy.mBoolPlugins = (Plugin<Boolean>[]) copy.mPlugins;
        return copy;
    }

}
