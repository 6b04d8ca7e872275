package com.brirodor.server.api.plugin;

import com.brirodor.server.api.Transaction;

/**
 * {@code PluginInlineParameter}
 *
 */
public interface PluginInlineParameter {

	/**
	 * Gets the value of the parameter from the {@code Transaction} context.
	 * 
	 * @param context the {@code Transaction} object.
	 * @return The value of the parameter within the given context.
	 */
	public String getValue(Transaction context);

	/**
	 * Gets the value of the parameter as given in the configuration.
	 * 
	 * @return The configured value of the parameter.
	 */
	public String getValue();

	/**
	 * Checks whether the parameter is a literal value.
	 * 
	 * @return {@code true} if the parameter is a literal, {@code false} otherwise.
	 */
	public boolean isLiteral();
	
	/**
	 * Gets the name of the parameter.
	 * 
	 * @return The name of the parameter.
	 */
	public String getName();

}
