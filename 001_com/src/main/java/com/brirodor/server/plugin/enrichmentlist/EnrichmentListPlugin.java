package com.brirodor.server.plugin.enrichmentlist;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.enrichmentlist.EnrichmentListProvider;
import com.brirodor.server.provider.enrichmentlist.core.Enrichment;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Arrays;

/**
 * The Class EnrichmentListPlugin is a plugin that can be used to add data to a transaction using a Key-Value Store.
 * <p>
 * Transactions can be related to additional information from a key/value pair store. This additional information will
 * be stored with the transaction as new variables.
 * <p>
 * The plugin needs to be configured with a provider name. Optionally, a match variable records whether a matching
 * record was found.
 */
public class EnrichmentListPlugin extends AbstractPlugin<Void> {
    
    // -------------------------------------------------------------------------------------- constants

	/** Configuration keyword<br>{@value}<br>The keyword is used for referencing the enrichment list provider. */
	private static final String CFG_PROVIDER = "Provider";
    
	/** Configuration keyword<br>{@value}<br>The keyword is used for referencing the key variables for evaluation. */
	private static final String CFG_REF_VAR = "RefVar";
    
	/** Configuration keyword<br>{@value}<br>The keyword is used for referencing the fields that should be stored. */
	private static final String CFG_FIELDS = "Fields";
    
	/** Configuration keyword<br>{@value}<br>The variables the fields that should be stored are mapped to. */
	private static final String CFG_NEW_VARIABLES = "NewVariables";
    
	/** Configuration keyword<br>{@value}<br>Used for storing information about a matching list record. */
	private static final String CFG_MATCH_VARIABLE = "MatchVariable";
	
    // ------------------------------------------------------------------------------------- private variables

	/** The referenced enrichment list handler setup with the provider configuration data. */
    private final EnrichmentListProvider mProvider;
    
    /** Variables to be passed to the handler's enrichment list evaluation routine. */
    private final String[] mKeyVariables;
    
    /** Fields that are returned from the enrichment list and should be saved with the transaction data. */
    private final String[] mProviderFields;
    
    /** Variables that the fields are mapped to. */
    private final String[] mNewVariables;
    
    /** The variable containing the result of the enrichment list match. */
    private final String mMatchVariable;
    
    /** If there is a match in the list, the <code>mMatchValue</code> will be stored in the match variable. */
    private final String mMatchValue;
    
    /** If there is no match in the list, the <code>mNoMatchValue</code> will be stored in the match variable. */
    private final String mNoMatchValue;

    // ----------------------------------------------------------------------- constructors and initialization

    /**
     * Instantiates a new plugin.
	 * @param configuration Plugin configuration.
	 * @throws ConfigurationException if the configuration data is not logical
	 */
    public EnrichmentListPlugin(final PluginConfiguration configuration) throws ConfigurationException {
    	this(configuration, EnrichmentListProvider.class);
    }
    
    /**
     * An instance of this class can be created with a special enrichment list data provider that is stored in a 
     * <code>ProviderPool</code>.
     * @param configuration Plugin configuration.
     * @param clazz Class that is inherited from the EnrichmentListProvider class.
     * @throws ConfigurationException if the configuration data is not logical
     */
    protected <T extends EnrichmentListProvider> EnrichmentListPlugin(final PluginConfiguration configuration, final Class<T> clazz) throws ConfigurationException {
        super(configuration);
        
    	try {
    		// The provider is looked up by name and must match clazz; provider errors become
    		// configuration errors, so construction fails.
    		mProvider = ProviderPool.get(configuration.getTrimmedRequiredValue(CFG_PROVIDER), clazz);
		} catch (ProviderException e1) {
			throw new ConfigurationException(e1.getMessage());
		}
            
        // transaction data key fields
        mKeyVariables = configuration.getTrimmedRequiredCsvValues(CFG_REF_VAR);
        
        // Key values are matched to the provider's key fields by position, so the counts must be
        // equal.
        if (mKeyVariables.length != mProvider.getReadOnlyKeyFields().length) {
            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_REF_VAR) 
            		+ ": it does not match 'RefVar' in the provider [" + mProvider + "]");
        }
        
        // fields that will be mapped to transactional variables
        mProviderFields = configuration.getTrimmedCsvValues(CFG_FIELDS);
        // Fields and NewVariables pair by position: Fields "a,b" with NewVariables "x,y" stores a
        // in x and b in y. Both may be empty.
        mNewVariables = configuration.getTrimmedCsvValues(CFG_NEW_VARIABLES);
        
        if (mProviderFields.length != mNewVariables.length) {
        	throw new ConfigurationException("Fields and NewVariables must have the same length");
        }
        
        // match variable
        final String[] matchTokens = configuration.getTrimmedCsvValues(CFG_MATCH_VARIABLE);

        // MatchVariable holds up to three tokens, the variable, then the match and no-match
        // values: "Hit" sets "1" or "0", and "Hit,Y,N" sets "Y" or "N".
        if (matchTokens.length > 3) {
        	throw new ConfigurationException("invalid " + configuration.getParameter(CFG_MATCH_VARIABLE) 
        			+ ": '" + configuration.getTrimmedValue(CFG_MATCH_VARIABLE) + "'");
        }

        mMatchVariable = (matchTokens.length > 0 ? matchTokens[0] : null);
        mMatchValue = (matchTokens.length > 1 ? matchTokens[1] : "1");
        mNoMatchValue = (matchTokens.length > 2 ? matchTokens[2] : "0");
        
        // illogical configurations
        if (mNewVariables.length == 0 && mMatchVariable == null) {
        	// Without either setting the plugin would change nothing in the transaction.
        	throw new ConfigurationException("either NewVariables or MatchVariable must be defined");
        }
    }

    // ---------------------------------------------------------------------------------- methods

    /**
     * Enrich a transaction with additional data fields from an enrichment list (Key/Value pair store).
     *
     * @param transaction the current transaction
     * @throws CheckedPluginException thrown by the error handling if the enrichment could not be retrieved
     */
    @Override
	public Void onProcess(Transaction transaction) throws CheckedPluginException {
        // get the values from the key variables
    	final int varLen = mKeyVariables.length;
        // A missing key variable leaves null at its position, and that null is passed on to the
        // provider; only present variables are marked consumed.
        final String[] keyValues = new String[varLen];
        
        for (int i = 0; i < varLen; i++) {
            final String field = mKeyVariables[i];
            final String value = transaction.getValueAsString(field);

            if (value != null) {
                transaction.setConsumed(field);
            	keyValues[i] = value;
            }
        }

        try {
			final Enrichment enrichment = mProvider.getEnrichment(keyValues);
			
			if (mMatchVariable != null) {
				// The match variable is written on both outcomes; if getEnrichment throws, it is
				// not written at all.
				transaction.set(mMatchVariable, enrichment != null ? mMatchValue : mNoMatchValue);
			}
				
			if (enrichment != null) {
				// create the new variables
				final int fieldCnt = mNewVariables.length;
				
				// The loop uses the NewVariables count, which the constructor guarantees equals
				// the Fields count.
				for (int i = 0; i < fieldCnt; i++) {
					final String field = mProviderFields[i];
					final String value = enrichment.get(field);

					// A field absent from the record leaves the target variable unchanged, so any
					// earlier value is kept.
					if (value != null) {
						transaction.set(mNewVariables[i], value);
					}
				}
			}
		} catch (EnrichmentListException e) {
			// The message carries the key names and their values, so a failed lookup can be traced
			// to its inputs.
			handleError(transaction, "could not get an enrichment for " + Arrays.toString(mKeyVariables) + " = " + Arrays.toString(keyValues) 
					+ ": " + e.getMessage());
		}
        
        return null;
    }
}
