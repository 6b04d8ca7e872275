package com.brirodor.server.plugin.core;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Variable map plugin: will call a subclass "onProcess(Transaction, String, String)"
 * for every pair (key and value) in the map.
 */
public abstract class AbstractVariableMapPlugin extends AbstractPlugin<Void> {

	/** the configuration parameter name for the original list with variables */
	protected static final String CFG_ORG_VARIABLES = "OrgVariables";
	/** the configuration parameter name for the new list with variables */
	protected static final String CFG_NEW_VARIABLES = "NewVariables";

	/** The variable names */
	private String[] mOrgVariables;
	private String[] mNewVariables;

	/** The number of orginal variables */
	private int mOrgVariablesCount;

	
	/**
	 * Constructor
	 * 
	 * @param cfg the configuration
	 * @param agrVariables a list with n pairs of non-null strings (i.e. for a subclass); if empty then the ones from the configuration are used
	 * @throws ConfigurationException if the configuration is invalid
	 */
	public AbstractVariableMapPlugin(PluginConfiguration cfg, String ... agrVariables) throws ConfigurationException {
		super(cfg);
		
		if (agrVariables.length > 0) {
			// Pairs are flattened: original 0, new 0, original 1, new 1, and so on.
			if (agrVariables.length % 2 != 0) {
				throw new ConfigurationException("odd number of variables is not supported");
			}
			mOrgVariables = new String[agrVariables.length / 2];
			mNewVariables = new String[agrVariables.length / 2];

			for (int i = 0; i < agrVariables.length / 2; i++) {
				// A null entry, or one trim2Null turns into null, is rejected; the index in the
				// message is the pair index, not the array index.
				mOrgVariables[i] = agrVariables[i * 2] != null ? SysTool.trim2Null(agrVariables[i * 2]) : null;
				if (mOrgVariables[i] == null) {
					throw new ConfigurationException("OrgVariable [" + i + "] is missing");
				}
				mNewVariables[i] = agrVariables[i * 2 + 1] != null ? SysTool.trim2Null(agrVariables[i * 2 + 1]) : null;
				if (mNewVariables[i] == null) {
					throw new ConfigurationException("NewVariable [" + i + "] is missing");
				}
			}
		} else {
			mOrgVariables = cfg.getTrimmedRequiredCsvValues(CFG_ORG_VARIABLES);
			mNewVariables = cfg.getTrimmedRequiredCsvValues(CFG_NEW_VARIABLES);

			// The two lists are paired by position, so they must be the same length.
			if (mOrgVariables.length != mNewVariables.length) {
				throw new ConfigurationException(CFG_ORG_VARIABLES + " [" + mOrgVariables.length + "] and " + CFG_NEW_VARIABLES + " [" + mNewVariables.length + "] must have the same length");
			}
		}

		// The count is kept in its own field because removeEquals shrinks it.
		mOrgVariablesCount = mOrgVariables.length;
	}

	/**
	 * @see AbstractPlugin#onProcess(Transaction)
	 */
	@Override
	public Void onProcess(Transaction c) throws CheckedPluginException, InterruptedException {
		// Uses the count rather than the array length, so pairs dropped by removeEquals are
		// skipped.
		for (int i = 0; i < mOrgVariablesCount; i++) {
			onProcess(c, mOrgVariables[i], mNewVariables[i]);
		}
		
        return null;
	}

	/**
	 * Processes the transaction according the current "orginal" variable and new variable.
	 * 
	 * @param c the transaction
	 * @param orgVar the name of the "orginal" variable
	 * @param newVar the name of the new variable
	 * @throws CheckedPluginException in case of an error
	 */
	protected abstract void onProcess(Transaction c, String orgVar, String newVar) throws CheckedPluginException, InterruptedException;

	/**
	 * Removes every pair where: orginal variable == new varibables
	 */
	protected void removeEquals() {
		// Keeps order and drops pairs with identical names, compared case-sensitively; example:
		// (a,a),(b,c) becomes (b,c) with count 1.
		String[] orgVariables = new String[mOrgVariablesCount];
		String[] newVariables = new String[mOrgVariablesCount];

		int count = 0;

		for (int i = 0; i < mOrgVariablesCount; i++) {
			if (!mOrgVariables[i].equals(mNewVariables[i])) {
				orgVariables[count] = mOrgVariables[i];
				newVariables[count] = mNewVariables[i];
				count++;
			}
		}

		// The arrays are rebuilt at the new size so they always match the count.
		mOrgVariablesCount = count;
		mOrgVariables = new String[mOrgVariablesCount];
		mNewVariables = new String[mOrgVariablesCount];
		System.arraycopy(orgVariables, 0, mOrgVariables, 0, count);
		System.arraycopy(newVariables, 0, mNewVariables, 0, count);
	}
}
