package com.brirodor.server.plugin.core;

import com.elsatra.terminatable.Terminatable;
import com.brirodor.server.core.Transaction;

/**
 * An RS-Server plugin.
 * 
 */
public interface Plugin<T> extends Cloneable, Terminatable {
	/**
	 * The client calls this method to process a Transaction.
	 *
	 * @param cur the current transaction
	 * @return the result of processing
	 */
	public T process(Transaction cur) throws CheckedPluginException, InterruptedException;
	
	/**
	 * @return the plugin name
	 */
	public String getName();
	
	/**
	 * @return the plugin full name
	 */
	public String getFullName();

	/**
	 * This method is called if the configuration has been changed.
	 * 
	 * @param newCfg the new configuration
	 * @return if the plugin is modified by the new configuration
	 */
	public boolean isModified(PluginConfiguration newCfg);

	/**
	 * Creates a copy of the plugin
	 *  
	 * @return the copy
	 * @throws CheckedPluginException in case of error
	 * @throws InterruptedException if interrupted while copying
	 */
	public Plugin<T> copy() throws CheckedPluginException, InterruptedException;
}
