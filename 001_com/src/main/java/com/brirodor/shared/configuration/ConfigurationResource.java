/*
 * Detects changes to one section by comparing the captured configuration's entries with the
 * section of the same name in the current profile.
 */
package com.brirodor.shared.configuration;

public class ConfigurationResource
		implements Resource
{
	private Configuration  mConfig;


	public
	ConfigurationResource(final Configuration config)
	{
		mConfig = config;
	}

	@Override
	public
	boolean isModified(final Configuration cfg)
	{
		final Configuration section = Configuration.valueOf(cfg.getProfile(), mConfig.getSectionName());
		if (!section.equalsEntries(mConfig))
		    return true;

		// Reached only when entries match; a missing section counts as one with no entries.
		section.mergeUsedParameters(mConfig);
		return false;
	}
}
