package com.brirodor.server.plugin.conditionlist;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.conditionlist.ConditionListProvider;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Additional Configuration Entries:
 * <ul>
 * <li> <code>Provider</code>     --> The conditionlist provider
 * <li> <code>NewVariable</code>  --> The list of variables to be added. The first is the new variable's name. 
 * The second, if it exists is the value which is default with 1. The third is the default value which in this case is 0. 
 * The second and third value must be specified together or not.
 * </ul>
 */
public class ConditionListPlugin extends AbstractPlugin<Void> {

	/** the configuration parameter name for the provider */
	private final static String CFG_PROVIDER = "Provider";
	/** the configuration parameter name for the new variable */
	private final static String CFG_NEW_VAR = "NewVariable";

	/** the default match value is 1 */
	private final static String DEF_MATCH_VALUE = "1";
	/** the default no match value is 0 */
	private final static String DEF_NO_MATCH_VALUE = "0";

	/** The condition list */
	private final ConditionListProvider mConditionList;

	/** The name of the variable that receives the result of "mConditionList" */
	private final String mNewVariable;
	/** The match value */
	private final String mMatchValue;
	/** The no match value */
	private final String mNoMatchValue;

	/**
	 * Constructor
	 * 
	 * @param cfg The configuration
	 * @throws ConfigurationException if the configuration is invalid
	 */
	public ConditionListPlugin(PluginConfiguration cfg) throws ConfigurationException {
		// Uses the base provider type, so any ConditionListProvider registered under the
		// configured name is accepted.
		this(cfg, ConditionListProvider.class);
	}

	/**
	 * Constructor for subclass use
	 * 
	 * @param cfg The configuration
	 * @param subclass The subclass of ConditionListProvider
	 * @throws ConfigurationException if the configuration is invalid
	 */
	protected <T extends ConditionListProvider> ConditionListPlugin(PluginConfiguration cfg, Class<T> subclass) throws ConfigurationException {
		super(cfg);

		try {
			// The lookup happens at construction, so a wrong or mistyped provider name fails while
			// loading, not per transaction.
			mConditionList = ProviderPool.get(cfg.getTrimmedRequiredValue(CFG_PROVIDER), subclass);
		} catch (ProviderException e) {
			// Only the message is kept, so the provider failure is reported as a configuration
			// error without its cause.
			throw new ConfigurationException(e.getMessage());
		}

		final String[] newVar = cfg.getTrimmedRequiredCsvValues(CFG_NEW_VAR);

		// Only 1 or 3 entries are valid: name alone, or name, match value and no-match value; 2
		// entries are rejected.
		if (newVar.length != 1 && newVar.length != 3) {
			throw new ConfigurationException("invalid " + CFG_NEW_VAR);
		}

		mNewVariable = newVar[0];
		// Example: "Flag,Y,N" gives match "Y" and no-match "N"; "Flag" alone gives "1" and "0".
		mMatchValue = newVar.length == 3 ? newVar[1] : DEF_MATCH_VALUE;
		mNoMatchValue = newVar.length == 3 ? newVar[2] : DEF_NO_MATCH_VALUE;
	}

	/**
	 * @see AbstractPlugin#onProcess(Transaction)
	 */
	@Override
	public Void onProcess(Transaction c) {
		final String value = mConditionList.match(c) ? mMatchValue : mNoMatchValue;
		// The variable is written on every call, match or not, so any earlier value is
		// overwritten.
		c.set(mNewVariable, value);
        return null;
	}
}
