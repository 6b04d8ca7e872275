/*
 * Plugin that, for each transaction, appends one record to a matrix held in a transaction variable
 * and writes the resulting matrix to another variable. It obtains the matrix properties of the
 * original variable from a CUC, takes a MatrixUpdater for those properties from a bounded cache or
 * builds one, and loads the original matrix. It then adds an empty record and copies configured
 * transaction variables into the record items paired by position in two configured lists. Failures
 * are passed to handleError instead of being thrown, and each copy keeps its own cache whose
 * updaters are destroyed on eviction or terminate.
 */
package com.brirodor.server.plugin.matrix;

import com.elsatra.common.SysTool;
import com.brirodor.cucrt.CalcUnitOutOfRangeException;
import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolOperationalEvent;
import com.brirodor.server.cuc.pool.CucPoolOperationalEventListener;
import com.brirodor.server.cuc.runtime.IncompatibleTypeException;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MatrixUpdaterPlugin
		extends AbstractPlugin<Void>
		implements CucPoolOperationalEventListener {
	
	private static final String CFG_MATRIX_CUC = "MatrixCuc";
	private static final String CFG_ORG_VAR = "OrgVariable";
	private static final String CFG_NEW_VAR = "NewVariable";
	private static final String CFG_MATRIX_VARS = "MatrixVariables";
	private static final String CFG_MATRIX_ITEMS = "MatrixItems";
	
	/**
	 * the maximum number of matrix properties strings per variable cached in
	 * model and copies
	 */
	private static final int MAX_PROPERTIES_PER_VARIABLE = 5;
	
	/**
	 * the CUC to retrieve the matrix variable properties from
	 */
	private final Parameter mMatrixCucName;
	
	/**
	 * the name of the variable containing the matrix data
	 */
	private final String mOrgVariable;

	/**
	 * the name of the variable the new matrix data is written to
	 */
	private final String mNewVariable;

	/**
	 * a list of the names of the variables providing the item values for the
	 * new record
	 */
	private final String[] mMatrixVariables;
	
	/**
	 * a list of the names of the matrix items
	 */
	private final String[] mMatrixItems;
	
	/**
	 * Equals the length of both configured lists, which the constructor checks.
	 */
	private final int mMatrixItemCount;
	
	/**
	 * cache of MatrixUpdater objects keyed by matrix properties; each copy
	 * gets its own cache
	 */
	private Map<String, MatrixUpdater> mMatrixUpdaterCache = newMatrixUpdaterCache();

	public MatrixUpdaterPlugin(PluginConfiguration config)
			throws ConfigurationException {
		super(config);
		
		// Optional; it may be a literal or a variable reference, and when it resolves to null
		// getMatrixUpdater requires the transaction to name its own CUC.
		mMatrixCucName = new Parameter(config.getTrimmedValue(CFG_MATRIX_CUC));
		mOrgVariable = config.getTrimmedRequiredValue(CFG_ORG_VAR);
		mNewVariable = config.getTrimmedRequiredValue(CFG_NEW_VAR);
		mMatrixVariables = config.getTrimmedRequiredCsvValues(CFG_MATRIX_VARS);
		mMatrixItems = config.getTrimmedRequiredCsvValues(CFG_MATRIX_ITEMS);
		mMatrixItemCount = mMatrixItems.length;
		// The lists are paired by position, so MatrixVariables "v1,v2" with MatrixItems
		// "Material,Price" feeds v1 into Material and v2 into Price.
		if (mMatrixItemCount != mMatrixVariables.length) {
			throw new ConfigurationException(CFG_MATRIX_VARS + " ["
					+ mMatrixVariables.length + "] and " + CFG_MATRIX_ITEMS
					+ " [" + mMatrixItems.length + "] must have the same length");
		}

		/* listen to CUC pool events to warn if the configured CUC is missing or removed */
		if (mMatrixCucName.getLiteralValue() != null) {
			// Registers only when a literal CUC name is configured, because onEvent compares event
			// names against that literal.
			CucPool.getInstance().addOperationalEventListener(MatrixUpdaterPlugin.this);
		}
	}

	@Override
	public Void onProcess(Transaction t) throws CheckedPluginException {
		
		try {
			MatrixUpdater matrixUpdater = getMatrixUpdater(t, mOrgVariable);
			final String originalMatrix = t.getValueAsString(mOrgVariable);
			// A null or empty original matrix leaves the runtime at its defaults, so the result
			// starts from the default matrix.
			matrixUpdater.setMatrixValue(originalMatrix);
			if (originalMatrix != null) {
				// The original variable is marked consumed only when it was present.
				t.setConsumed(mOrgVariable);
			}
			// Must follow setMatrixValue, which resets all variables, including the add-record
			// flag.
			matrixUpdater.addEmptyRecord();
			
			for (int item = 0; item < mMatrixItemCount; item++) {
				final String itemName = mMatrixItems[item];
				// Items the CUC's matrix does not define are skipped with only a warning.
				if (matrixUpdater.isMatrixItem(itemName)) {
					final Object matrixvalue = t.getValue(mMatrixVariables[item]);
					// A null transaction value leaves the item at the default restored by
					// setMatrixValue.
					if (matrixvalue != null) {
						try {
							matrixUpdater.setRecordItem(itemName, matrixvalue);
							t.setConsumed(mMatrixVariables[item]);
						} catch (CalcUnitOutOfRangeException e) {
							handleError(t, "invalid value " + mMatrixVariables[item] + " = '"
								+ matrixvalue + "' for matrix item " + mMatrixItems[item]
								+ ": [CUCRTJ] " + e.getMessage());
						} catch (IncompatibleTypeException e) {
							handleError(t, "invalid value " + mMatrixVariables[item] + " = '"
								+ matrixvalue + "' for matrix item " + mMatrixItems[item]
								+ ": " + e.getMessage());
						}
					}
				} else {
					if (isWarnEnabled()) {
						logWarn("item " + itemName + " is undefined for the matrix " + mOrgVariable);
					}
				}
			}
			final String newMatrixValue = matrixUpdater.getNewMatrixValue();
			t.set(mNewVariable, newMatrixValue);
		} catch (CalcUnitOutOfRangeException e) {
			handleError(t, "could not create the matrix variable " + mNewVariable
					+ " because of: [CUCRTJ] " + e.getMessage());
		} catch (IncompatibleTypeException e) {
			handleError(t, "could not create the matrix variable " + mNewVariable
					+ " because of: " + e.getMessage());
		} catch (Cuc.InvalidCucException e) {
	        handleError(t, "could not load matrix information from project because of: "
	        		+ SysTool.getMessageOrStackTrace(e));
	    } catch (Transaction.MissingCucException e) {
	        handleError(t, "could not load matrix information from project because of: "
	        		+ SysTool.getMessageOrStackTrace(e));
		} catch (InvalidMatrixPropertiesException e) {
	        handleError(t, "could not initialize MatrixUpdater because of: " + e.getMessage());
	    } catch (CheckedPluginException e) {
	        handleError(t, e.getMessage());
		}
		// The result type is Void, so null is returned on every path.
		return null;
	}

	@Override
	public void terminate() {
		super.terminate();
		// Only the model instance removes the pool listener; every instance destroys its own
		// cached updaters.
		if (this == mModel) {
			if (mMatrixCucName.getLiteralValue() != null) {
				CucPool.getInstance().removeOperationalEventListener(MatrixUpdaterPlugin.this);
			}
		}
		for (Iterator<MatrixUpdater> itr = mMatrixUpdaterCache.values().iterator(); itr.hasNext(); ) {
			MatrixUpdater matrixUpdater = itr.next();
			matrixUpdater.destroy();
			// Removing through the iterator leaves the cache empty after the updaters are
			// destroyed.
			itr.remove();
		}
	}
	
	@Override
	public MatrixUpdaterPlugin copy()
			throws CheckedPluginException, InterruptedException {
		MatrixUpdaterPlugin copy = (MatrixUpdaterPlugin) super.copy();
		// Replaces the cache that super.copy produced so that the copy builds and destroys its own
		// updaters.
		copy.mMatrixUpdaterCache = newMatrixUpdaterCache();
		return copy;
	}
	
	@Override
	public void onEvent(CucPoolOperationalEvent event, Set<String> cucnames) {
		// Both cases compare against the literal CUC name; other event kinds are ignored.
		switch (event) {
		case AFTER_INIT:
			if (!cucnames.contains(mMatrixCucName.getLiteralValue())) {
				logWarn("CUC [" + mMatrixCucName.getLiteralValue() + "] not found");
			}
			break;
			
		case AFTER_REMOVE:
			if (cucnames.contains(mMatrixCucName.getLiteralValue())) {
				logWarn("CUC [" + mMatrixCucName.getLiteralValue() + "] removed");
			}
			break;
		}
	}
	
	private MatrixUpdater getMatrixUpdater(Transaction t, String variableName)
			throws CheckedPluginException, Cuc.InvalidCucException, InvalidMatrixPropertiesException, Transaction.MissingCucException {
		final String cucName = mMatrixCucName.getValueAsString(t);
		// Fails only when neither the configured parameter nor the transaction names a CUC; for a
		// variable reference the message suggests missing quotes.
		if (cucName == null && t.getCucName() == null) {
			throw new CheckedPluginException("CUC is not specified"
					+ (mMatrixCucName.isLiteral() ? "" : " (" + mMatrixCucName.getVariableName() + "), missing quotes in configuration?"));
		}
		Cuc cuc = t.getCuc(cucName);
		String matrixProperties;
		// Reads the properties while holding the Cuc object's monitor, since the Cuc comes from
		// the transaction rather than from this plugin.
		synchronized (cuc) {
			matrixProperties = cuc.getMatrixProperties(variableName);
		}
		if (matrixProperties == null) {
			throw new CheckedPluginException(variableName + " is no matrix variable of the CUC " + cuc.getName());
		}
		// Keyed by the properties string, so variables or CUCs with identical properties share one
		// updater within this instance.
		MatrixUpdater matrixUpdater = mMatrixUpdaterCache.get(matrixProperties);
		if (matrixUpdater == null) {
			matrixUpdater = new MatrixUpdater(matrixProperties);
			mMatrixUpdaterCache.put(matrixProperties, matrixUpdater);
		}
		return matrixUpdater;
	}
	
	private Map<String, MatrixUpdater> newMatrixUpdaterCache() {
		// Capacity of 6 with load factor 1.0 holds the 5 entries plus the one being added without
		// rehashing.
		return new LinkedHashMap<String, MatrixUpdater>(MAX_PROPERTIES_PER_VARIABLE + 1, 1.0f) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, MatrixUpdater> eldest) {
				// Runs after each put; in insertion order, so adding a sixth distinct properties
				// string destroys and drops the first one inserted, even if it was just used.
				if (size() > MAX_PROPERTIES_PER_VARIABLE) {
					eldest.getValue().destroy();
					return true;
				} else {
					return false;
				}
			}
		};
	}
}
