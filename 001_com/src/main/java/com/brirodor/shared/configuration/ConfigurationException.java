package com.brirodor.shared.configuration;

/**
 * Class for errors that occur during the processing of configuration files.
 */
public class ConfigurationException extends Exception
{
	/**
	 * Creates an exception with the specified message.
	 */
	public
	ConfigurationException(final String message)

	{ super(message); }
}
