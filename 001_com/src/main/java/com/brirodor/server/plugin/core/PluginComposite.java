package com.brirodor.server.plugin.core;

import java.util.List;

/**
 * A plugin that consist of a list of plugins.
 */
public interface PluginComposite {
	/**
	 * The composite implementation returns every nested plugin, each followed by its own children.
	 */
	List<Plugin<?>> getPlugins();
}
