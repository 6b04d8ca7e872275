package com.brirodor.server.api.plugin;

/**
 * {@code PluginConfiguration}
 *
 */
public interface PluginConfiguration {

	/**
	 * Gets the name of the server project.
	 * 
	 * @return The name of the server project this plugin belongs to.
	 */
	public String getServerProject();

	
	/**
	 * Gets the position of the plugin within a server project.
	 * 
	 * @return The position of the plugin within a server project.
	 */
	public String getPluginPos();
	
	/**
	 * Gets the name of the plugin within a server project.
	 * 
	 * @return The name of the plugin within a server project.
	 */
	public String getPluginName();

	/**
	 * Whether to abort after plugin or handler failed.
	 * 
	 * @return Whether to abort after plugin or handler failed.
	 */
	public boolean abortOnError();

	/**
	 * Gets a configuration parameter's value.
	 *  
	 * @param name the parameter's name to search within the configuration object.
	 * @return The value of the found configuration parameter.
	 */
	public String getValue(String name);
	
}
