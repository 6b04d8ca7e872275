package com.brirodor.shared.configuration;

import java.util.Map;

/**
 * A view of a configuration that reads some parameters under other names: a key of the map is
 * asked for as its mapped name; every other key is read as it is.
 */
public class ProxyConfiguration
		extends Configuration
{
	private final Map<String,String>  mKeyMap;


	public
	ProxyConfiguration(final Configuration cfg, final Map<String,String> keyMap)
	{
		super(cfg.getName(), cfg.getProfile(), cfg.getSection(), cfg.getSectionName(), cfg.getDefaultConfig());
		mKeyMap = keyMap;
	}

	@Override
	public
	String getValue(final String key, final String defaultValue)
	{
		final String mappedKey = (key == null ? null: mKeyMap.get(key));
		return super.getValue(mappedKey == null ? key: mappedKey, defaultValue);
	}
}
