/*
 * Runs its children one after another on the same transaction; an exception from any child
 * propagates and skips the children after it.
 */
package com.brirodor.server.plugin.workflow;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractCompositePlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;

public class SequencePlugin extends AbstractCompositePlugin<Void> {

	public SequencePlugin(PluginConfiguration configuration, Plugin<?>... plugins) {
		super(configuration, plugins);
	}

	
	@Override
	public Void onProcess(Transaction transaction) throws CheckedPluginException, InterruptedException {
		for (int i = 0; i < mPluginCount; i++) {
			mPlugins[i].process(transaction);
		}
		return null;
	}
}
