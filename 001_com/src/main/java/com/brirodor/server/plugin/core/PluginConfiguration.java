package com.brirodor.server.plugin.core;

import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * A specialized configuration class for an RS-Server plugin
 */
public class PluginConfiguration extends Configuration {

	// --------------------------------------------------------------------------------------------

	/** The configuration parameter name for the plugin class */
	private static final String CFG_PLUGIN_CLASS = "PluginClass";

	/** The configuration parameter name for the abort on error behaviour */
	private static final String CFG_ABORT_ON_ERROR = "AbortOnError";

	// --------------------------------------------------------------------------------------------

	/** The plugin name: eventually from a drop down list (i.e. project: profile section) */
	private final String mPluginName;
	/** The plugin class: read from the plugin's profile section if it exists, otherwise the plugin name */
	private final String mPluginClass;
	/** The server project which contains the plugin */
	private final String mServerProject;
	/** The position of this plugin (parent positions and own index, separated by dots) */ 
	private final String mPluginPos;
	/** If an exception will be thrown if this plugin fails */
	private final boolean mAbortOnError;

	// --------------------------------------------------------------------------------------------

	/**
	 * Constructor
	 *
	 * @param profile the profile
	 * @param pluginName the plugin name
	 * @param serverProject the server project which contains the plugin
	 * @throws ConfigurationException if the profile and/or pluginName are/is invalid
	 */
	public PluginConfiguration(Profile profile, String pluginName, String serverProject) throws ConfigurationException {
		// Position becomes "0" and the abort behaviour comes from the AbortOnError entry alone.
		this(profile, pluginName, serverProject, 0, null, false);
	}

	/**
	 * Constructor
	 *
	 * @param profile the profile
	 * @param pluginName the plugin name
	 * @param serverProject the server project which contains the plugin
	 * @param pluginIndex the "position" of this plugin (0 for the top plugin)
	 * @param parentPluginPos the "position" of the parent plugin (null if none)
	 * @param abortOnError if an error is always rethrown (i.e. for top plugin)
	 * @throws ConfigurationException if the profile and/or pluginName are/is invalid
	 */
	public PluginConfiguration(Profile profile, String pluginName, String serverProject, int pluginIndex, String parentPluginPos, boolean abortOnError) throws ConfigurationException {
		super(pluginName, profile, profile.getSection(pluginName), pluginName, null);
		this.mPluginName = pluginName;
		// PluginClass is required only when the plugin has its own profile section; otherwise the
		// plugin name is also the class name.
		mPluginClass = profile.existsSection(pluginName) ? getTrimmedRequiredValue(CFG_PLUGIN_CLASS) : pluginName;
		mServerProject = serverProject;
		// Example: parent "0.2" and index 1 give "0.2.1"; a top plugin with index 0 gives "0".
		mPluginPos = (parentPluginPos == null ? "" : parentPluginPos + ".") + pluginIndex;
		// A true argument forces abort whatever the entry says; otherwise the AbortOnError entry
		// decides, defaulting to false.
		mAbortOnError = abortOnError ? true : getValue(CFG_ABORT_ON_ERROR, false);
	}

	/**
	 * @return the server project
	 */
	public String getServerProject() {
		return mServerProject;
	}

	/**
	 * @return the plugin position
	 */
	public String getPluginPos() {
		return mPluginPos;
	}

	/**
	 * @return the plugin class
	 */
	public String getPluginClass() {
		return mPluginClass;
	}

	/**
	 * @return the plugin name
	 */
	public String getPluginName() {
		return mPluginName;
	}

	/**
	 * @return if an error is always rethrown (i.e. for top plugin)
	 */
	public boolean abortOnError() {
		return mAbortOnError;
	}
}
