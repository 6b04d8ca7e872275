/*
 * Holds the settings of one JMS connection, read once from a named configuration section when the
 * object is built. The constructor checks them and stores them in final fields, and the getters
 * only return the stored values. The initial context factory, provider URL and connection factory
 * binding name are required. The user, the password and the reconnect settings are optional. A bad
 * reconnect interval or attempt count stops construction with a ConfigurationException, so an
 * object that exists always holds values that passed these checks.
 */
package com.brirodor.server.jms.impl;

import com.brirodor.server.jms.JmsConnectionConfiguration;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class JmsConnectionConfigurationImpl implements JmsConnectionConfiguration
{
	// configuration parameter names

	private static final String CFG_INITIAL_CONTEXT_FACTORY =
		"InitialContextFactory";
	private static final String CFG_PROVIDER_URL =
		"ProviderUrl";
	private static final String CFG_CONNECTION_FACTORY_BINDING_NAME =
		"ConnectionFactoryBindingName";
	private static final String CFG_USER =
		"User";
	private static final String CFG_PASSWORD =
		"Password";
	private static final String CFG_RECONNECT_ENABLED =
		"ReconnectEnabled";
	private static final String CFG_RECONNECT_INTERVAL =
		"ReconnectInterval";
	private static final String CFG_RECONNECT_ATTEMPTS =
		"ReconnectAttempts";

	// instance data

	private final String mSectionName;
	private final String mInitialContextFactory;
	private final String mProviderUrl;
	private final String mConnectionFactoryBindingName;
	private final String mUser;
	private final String mPassword;
	private final boolean mReconnectEnabled;
	private final int mReconnectInterval;
	private final int mReconnectAttempts;

	// constructor

	JmsConnectionConfigurationImpl(Configuration config)
		throws ConfigurationException
	{
		// The section name doubles as the connection's name, returned by getName.
		mSectionName =
			config.getSectionName();
		mInitialContextFactory =
			config.getTrimmedRequiredValue(CFG_INITIAL_CONTEXT_FACTORY);
		mProviderUrl =
			config.getTrimmedRequiredValue(CFG_PROVIDER_URL);
		mConnectionFactoryBindingName =
			config.getTrimmedRequiredValue(CFG_CONNECTION_FACTORY_BINDING_NAME);
		mUser =
			config.getTrimmedValue(CFG_USER);
		// The password is read only when a user is configured, so with no User entry it stays null
		// even if a Password entry exists.
		mPassword =
			(mUser == null) ?
				null :
				config.getTrimmedValue(CFG_PASSWORD);
		// Reconnect is off unless the section says otherwise, and both reconnect numbers are then
		// fixed at -1 without being read.
		mReconnectEnabled =
			config.getValue(CFG_RECONNECT_ENABLED,false);
		mReconnectInterval =
			(mReconnectEnabled) ?
				config.getRequiredIntValue(CFG_RECONNECT_INTERVAL) :
				-1;
		// With reconnect on, the interval must be positive, e.g. ReconnectInterval=0 fails here.
		if( (mReconnectEnabled) && (mReconnectInterval <= 0) )
			throw new ConfigurationException(
				"invalid " + config.getParameter(CFG_RECONNECT_INTERVAL) + ": " + mReconnectInterval);
		mReconnectAttempts =
			(mReconnectEnabled) ?
				config.getRequiredIntValue(CFG_RECONNECT_ATTEMPTS) :
				-1;
		// Zero attempts passes this check and only a negative count such as -1 fails, unlike the
		// interval, which must be above zero.
		if( (mReconnectEnabled) && (mReconnectAttempts < 0) )
			throw new ConfigurationException(
				"invalid " + config.getParameter(CFG_RECONNECT_ATTEMPTS) + ": " + mReconnectAttempts);
	}

	// object methods

	@Override
	public String toString()
	{
		// Lists every setting as name=value pairs separated by "; ", except the password, which is
		// left out.
		StringBuilder builder =
			new StringBuilder();
		builder
			.append(CFG_INITIAL_CONTEXT_FACTORY).append("=").append(mInitialContextFactory).append("; ");
		builder
			.append(CFG_PROVIDER_URL).append("=").append(mProviderUrl).append("; ");
		builder
			.append(CFG_CONNECTION_FACTORY_BINDING_NAME).append("=").append(mConnectionFactoryBindingName).append("; ");
		builder
			.append(CFG_USER).append("=").append(mUser).append("; ");
		builder
			.append(CFG_RECONNECT_ENABLED).append("=").append(mReconnectEnabled).append("; ");
		builder
			.append(CFG_RECONNECT_INTERVAL).append("=").append(mReconnectInterval).append("; ");
		builder
			.append(CFG_RECONNECT_ATTEMPTS).append("=").append(mReconnectAttempts);
		return builder.toString();
	}

	// interface method implementations - JmsConnectionConfiguration

	@Override
	public String getName()
	{
		return mSectionName;
	}

	@Override
	public String getInitialContextFactory()
	{
		return mInitialContextFactory;
	}

	@Override
	public String getProviderUrl()
	{
		return mProviderUrl;
	}

	@Override
	public String getConnectionFactoryBindingName()
	{
		return mConnectionFactoryBindingName;
	}

	@Override
	public String getUser()
	{
		return mUser;
	}

	@Override
	public String getPassword()
	{
		return mPassword;
	}

	@Override
	public boolean isReconnectEnabled()
	{
		return mReconnectEnabled;
	}

	@Override
	public int getReconnectInterval()
	{
		return mReconnectInterval;
	}

	@Override
	public int getReconnectAttempts()
	{
		return mReconnectAttempts;
	}

}
