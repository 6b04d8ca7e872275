/*
 * Negates the result of a single boolean child plug-in processed against the transaction.
 */
package com.brirodor.server.plugin.bool;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractCompositePlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;

public class NotPlugin extends AbstractCompositePlugin<Boolean> {

    private Plugin<Boolean> mBoolPlugin;

    public NotPlugin(PluginConfiguration cfg, Plugin<Boolean> boolPlugin) {
        super(cfg, boolPlugin);
        mBoolPlugin = boolPlugin;
    }

    @Override
    public Boolean onProcess(Transaction trx) throws CheckedPluginException, InterruptedException {
        return !mBoolPlugin.process(trx);
    }

    @Override
    public NotPlugin copy() throws CheckedPluginException, InterruptedException {
        NotPlugin copy = (NotPlugin) super.copy();
        // The copy's child is taken from the first slot of its mPlugins, the array the superclass
        // was given with the single child, so mBoolPlugin and mPlugins agree in the copy.
        copy.mBoolPlugin = (Plugin<Boolean>) copy.mPlugins[0];
        return copy;
    }

}
