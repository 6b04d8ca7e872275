package com.brirodor.server.plugin.core;

import com.brirodor.server.core.Transaction;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Abstract variable list plugin: will call a subclass "onProcess(Transaction, String)"
 * for every variable in the list.
 */
public abstract class AbstractVariableListPlugin extends AbstractPlugin<Void> {

	/** the configuration parameter name for the list with variables */
	public static final String CFG_VARIABLES = "Variables";

	/** internal used reference to nothing */
	private static final String[] NO_VARIABLE = new String[0];

	/** The variables */
	private final String[] mVariables;

	/**
	 * Constructor
	 * 
	 * @param cfg the configuration
	 * @param agrVariables the variables (i.e. for a subclass); if none are given then the ones from the configuration are used
	 * @throws ConfigurationException if the configuration is invalid
	 */
	public AbstractVariableListPlugin(PluginConfiguration cfg, String ... agrVariables) throws ConfigurationException {
		super(cfg);

		// Given variables take precedence; the configuration list is read only when none are given
		// and may itself be empty.
		mVariables = agrVariables.length > 0 ? agrVariables : cfg.getTrimmedCsvValues(CFG_VARIABLES);
	}

	/**
	 * @see AbstractPlugin#onProcess(Transaction)
	 */
	@Override
	public Void onProcess(Transaction c) throws CheckedPluginException {
		// An empty list means every variable currently in the transaction; the keys are taken as
		// an array first, so processing does not iterate the live key set.
		final String[] vars = mVariables.length > 0 ? mVariables : c.getValues().keySet().toArray(NO_VARIABLE);

		for (String var : vars) {
			// An exception stops the loop, so later variables are not processed.
			onProcess(c, var);
		}
		
        return null;
	}

	/**
	 * Processes the transaction according the current variable.
	 * 
	 * @param c the transaction
	 * @param variable the variable
	 * @throws CheckedPluginException in case of an error
	 */
	protected abstract void onProcess(Transaction c, String variable) throws CheckedPluginException;
	
}
