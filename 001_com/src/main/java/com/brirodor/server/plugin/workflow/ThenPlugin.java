/*
 * Behaves exactly like SequencePlugin; it only supplies a different type name.
 */
package com.brirodor.server.plugin.workflow;

import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;

public class ThenPlugin extends SequencePlugin {

	public ThenPlugin(PluginConfiguration configuration, Plugin<?>... plugins) {
		super(configuration, plugins);
	}
}
