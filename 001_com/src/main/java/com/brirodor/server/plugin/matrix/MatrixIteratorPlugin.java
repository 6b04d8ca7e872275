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
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.workflow.SequencePlugin;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Iterates over the matrix value of the specified variable and executes the
 * plug-in sequence.
 * 
 */
public class MatrixIteratorPlugin extends SequencePlugin implements CucPoolOperationalEventListener {
	private static final String CFG_MATRIX_VARIABLE = "MatrixVariable";
	private static final String CFG_MATRIX_CUC = "MatrixCuc";
	/**
	 * Max. number of cached {@link MatrixReader}s per specified source variable
	 */
	private static final int MAX_PROPERTIES_PER_VARIABLE = 5;
	private final String mMatrixVariable;
	private final Parameter mMatrixCucName;
	/**
	 * {@link Map} of cached {@link MatrixReader}s
	 */
	private Map<String, MatrixReader> mMatrixReaderCache = newMatrixReaderCache();
    
	/**
	 * @param config
	 * @param inner
	 * @throws ConfigurationException
	 */
	public MatrixIteratorPlugin(PluginConfiguration config,
			Plugin<?>... inner) throws ConfigurationException {
		super(config, inner);
		// An empty inner sequence would iterate the matrix without effect, so it is rejected at
		// configuration time.
		if (inner.length == 0) {
			throw new ConfigurationException("empty plugin list not reasonable");
		}
		
		// CFG_MATRIX_VARIABLE (mandatory)
		mMatrixVariable = config.getTrimmedRequiredValue(CFG_MATRIX_VARIABLE);
		// CFG_MATRIX_CUC (optional)
		mMatrixCucName = new Parameter(config.getTrimmedValue(CFG_MATRIX_CUC));
		// Warning if the CUC is not in the pool, resp. has been removed
	    if (mMatrixCucName.getLiteralValue() != null) {
	    	// Only a literal CUC name can be checked against the pool; a name read from a
	    	// transaction variable is not known until processing.
	    	CucPool.getInstance().addOperationalEventListener(this);
	    }		
	}

	/**
	 * @return {@code true}
	 */
	@Override
	protected boolean isPCEnabled() {
		return true;
	}

	@Override
	public Void onProcess(Transaction trans) throws CheckedPluginException, InterruptedException {
		MatrixReader matrixReader;
		try {
			matrixReader = getMatrixReader(trans);
		} catch (CheckedPluginException e) {
			handleError(trans, e.getMessage());
			return null;
		} catch (Cuc.InvalidCucException e) {
			handleError(trans, "could not load matrix information from " +
					"project because of: " + SysTool.getMessageOrStackTrace(e));
			return null;
		} catch (Transaction.MissingCucException e) {
			handleError(trans, "could not load matrix information from " +
					"project because of: " + SysTool.getMessageOrStackTrace(e));
			return null;
		} catch (InvalidMatrixPropertiesException e) {
			handleError(trans, "could not initialize MatrixReader because " +
					"of: " + e.getMessage());
			return null;
		}
		// Current matrix value for the specified variable
		Object matrixVariableValue = trans.getValue(mMatrixVariable);
		if (matrixVariableValue != null) {
			// The variable is consumed as soon as it has a value, even if that value is blank or
			// iteration later fails.
			trans.setConsumed(mMatrixVariable);
			// A blank value becomes null and no record is iterated.
			String matrixValue = SysTool.trim2Null(matrixVariableValue.toString());
			if (matrixValue != null) {
				matrixReader.setMatrixValue(matrixValue);
				
				MatrixItemDescription[] itemDescriptions =
						matrixReader.getMatrixItemDescriptions();
				int length = itemDescriptions.length;
				int matrixRecordCount = matrixReader.getMatrixRecordCount();
				// Records are numbered from 1, so the loop runs from 1 through the record count
				// inclusive.
				for (int i = 1; i <= matrixRecordCount; ++i) {
					try {
						// Get the record of the matrix row
						List<Object> record = matrixReader.getMatrixRecord(i);
						// Assign each matrix value to the same named variable
						int count = Math.min(length, record.size());
						for (int j = 0; j < count; ++j) {
							trans.maybeSet(itemDescriptions[j].getName(), record.get(j));
						}
						// Process the configured plug-in sequence
						mPerformanceCounter.pause();
						try {
							super.onProcess(trans);
						} finally {
							mPerformanceCounter.resume();
						}
					} catch (CalcUnitOutOfRangeException e) {
						handleError(trans, "could not extract the matrix " +
								"record " + i + " because of: [CUCRTJ] " + e.getMessage());
						// An extraction error stops the iteration; the remaining records are not
						// processed, but the finally block still removes the item variables.
						return null;
					} catch (IncompatibleTypeException e) {
						handleError(trans, "could not extract the matrix " +
								"record " + i + " because of: " + e.getMessage());
						return null;
					} finally {
						// Remove the iteration variables from the transaction
						for (MatrixItemDescription itemDescription:
							itemDescriptions) {
							// All item variables are removed after every record, so values from
							// one record never reach the next or outlive the loop.
							trans.removeVariable(itemDescription.getName());
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void terminate() {
		super.terminate();
		// Only the model instance deregisters, matching the single registration made in the
		// constructor.
		if (this == mModel && mMatrixCucName.getLiteralValue() != null) {
			CucPool.getInstance().removeOperationalEventListener(this);
		}
		Iterator<MatrixReader> it = mMatrixReaderCache.values().iterator();
		while (it.hasNext()) {
			it.next().destroy();
			it.remove();
		}
	}

	/**
	 * Creates a 'light weight' copy of this plugin which has its own caches.
	 * 
	 * @return a 'light weight' copy of this plugin.
	 * @throws CheckedPluginException
	 * @throws InterruptedException
	 */
	@Override
	public MatrixIteratorPlugin copy() throws CheckedPluginException, InterruptedException {
		MatrixIteratorPlugin plugin = (MatrixIteratorPlugin)super.copy();
		// The copy gets a fresh reader cache, because readers hold the matrix value set per
		// transaction.
		plugin.mMatrixReaderCache = newMatrixReaderCache();
		return plugin;
	}

	// ---- CucPoolOperationalEventListener

	@Override
	public void onEvent(CucPoolOperationalEvent event, Set<String> cucNames) {
		switch (event) {
			// Warning if the CUC is not in the pool
			case AFTER_INIT:
				if (!cucNames.contains(mMatrixCucName.getLiteralValue())) {
					logWarn("CUC ["+mMatrixCucName.getLiteralValue()+"] not found");
				}
				break;
			// Warning if the CUC has been removed
			case AFTER_REMOVE:
				if (cucNames.contains(mMatrixCucName.getLiteralValue())) {
					logWarn("CUC ["+mMatrixCucName.getLiteralValue()+"] removed");
				}
				break;
			default:
				// nothing
		}
	}

	/**
	 * Reads the matrix properties of the variable defined by the member
	 * variable {@link #mMatrixVariable} and returns a {@link MatrixReader}
	 * which is configured with the matrix properties. {@link MatrixReader}s are
	 * cached, therefore if the same variable is accessed repeatedly, the same
	 * instance is returned instead of a new instance. A maximum of
	 * {@link #MAX_PROPERTIES_PER_VARIABLE} instances are cached.
	 * 
	 * @param trans
	 *            the {@link Transaction} to be evaluated
	 * @return the {@link MatrixReader}
	 * @throws CheckedPluginException
	 *             if the variable is no matrix variable, or if no CUC is
	 *             specified
	 * @throws InvalidCucException
	 *             if the configured CUC does not exists
	 * @throws InvalidMatrixPropertiesException
	 *             if the matrix properties are invalid
	 * @throws MissingCucException
	 *             if no such CUC exists in the pool
	 */
	private MatrixReader getMatrixReader(Transaction trans)
			throws CheckedPluginException, Cuc.InvalidCucException,
			InvalidMatrixPropertiesException, Transaction.MissingCucException {
		// Get CUC from pool
		final String cucName = mMatrixCucName.getValueAsString(trans);
		if (cucName == null && trans.getCucName() == null) {
			throw new CheckedPluginException("CUC is not specified" +
					(mMatrixCucName.isLiteral() ? "" : " (" +
							mMatrixCucName.getVariableName() +
							"), missing quotes in configuration?"));
		}
		Cuc cuc = trans.getCuc(cucName);
		String matrixProperties;
		synchronized(cuc) {
			matrixProperties = cuc.getMatrixProperties(mMatrixVariable);
		}
		if (matrixProperties == null) {
			throw new CheckedPluginException(mMatrixVariable +
					" is no matrix variable of the CUC " + cuc.getName());
		}
		// A single-level cache is enough because the matrix variable is fixed per plugin; the
		// properties string is the key.
		MatrixReader matrixReader =
				mMatrixReaderCache.get(matrixProperties);
		if (matrixReader == null) {
			matrixReader = new MatrixReader(matrixProperties);
			mMatrixReaderCache.put(matrixProperties, matrixReader);
		}
		return matrixReader;
	}

	/**
	 * Returns a new {@link LinkedHashMap} for caching {@link MatrixReader}s.
	 * 
	 * @return a new {@link LinkedHashMap} for caching {@link MatrixReader}s.
	 */
	private Map<String, MatrixReader> newMatrixReaderCache() {
		// Return a new LinkedHashMap for caching MatrixReaders
		return new LinkedHashMap<String, MatrixReader>(
				MAX_PROPERTIES_PER_VARIABLE + 1, 1) {
			/**
			 * Auto removes oldest entries.
			 */
			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, MatrixReader> eldest) {
				// Insertion order is kept, so the oldest reader is destroyed and evicted when a
				// sixth properties string is cached.
				if (size() > MAX_PROPERTIES_PER_VARIABLE) {
					eldest.getValue().destroy();
					return true;
				}
				return false;
			}				
		};
	}
}
