package com.brirodor.server.api.plugin;

import com.brirodor.server.api.Logger;
import com.brirodor.server.api.Transaction;

/**
 * {@code Plugin}
 *
 */
public interface Plugin {
	
	/**
	 * Initialize the Plugin instance.
	 * 
	 * @param logger the logger instance for this plugin.
	 * @param configuration plugin configuration.
	 * @param parameters parameters from the inline parameter list of the calling request handler.  
	 * @throws PluginInitializationException if instance could not be initialized.
	 */
	public void initialize(Logger logger, PluginConfiguration configuration, PluginInlineParameter... parameters) throws PluginInitializationException;
	
	/**
	 * Process the Plugin instance.
	 * 
	 * @param context the transaction to be processed.
	 * @throws PluginProcessException if processing failed.
	 */
	public void process(Transaction context) throws PluginProcessException;
	
	/**
	 * Terminates the Plugin instance. 
	 */
	public void terminate();

}
