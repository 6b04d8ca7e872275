/*
 * Extends a configuration so string lookups fall back to a Properties object after the section and
 * its default-configuration chain both miss.
 */
package com.brirodor.shared.configuration;

import java.util.Properties;

public class ConfigurationWithProperties
		extends Configuration
{
	private final Properties  mProperties;


	public
	ConfigurationWithProperties(final Configuration cfg, final Properties properties)
	{
		super(cfg.getName(), cfg.getProfile(), cfg.getSection(), cfg.getSectionName(), cfg.getDefaultConfig());
		mProperties = properties;
	}

	@Override
	public
	String getValue(final String key, final String defaultValue)
	{
		// Passing null keeps the caller's default out of the chain so the properties are asked
		// first; typed getters also arrive here through getValue(key).
		String value = super.getValue(key, null);
		if (value == null)
			value = (key == null ? defaultValue: mProperties.getProperty(key, defaultValue));
		return value;
	}
}
