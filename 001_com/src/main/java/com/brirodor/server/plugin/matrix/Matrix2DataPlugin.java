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
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.BadPluginException;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginComposite;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.core.PluginParser;
import com.brirodor.server.plugin.workflow.SequencePlugin;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts the matrix value of the specified variable into the data items of
 * dedicated variables or into the specified format.
 * 
 * <p>
 * Additionally a plugin sequence can be configured which is executed for each
 * matrix record.
 * </p>
 * 
 */
public class Matrix2DataPlugin extends AbstractVariableMapPlugin implements PluginComposite, CucPoolOperationalEventListener {
	private static final String CFG_PLUGINS = "Plugins";
	private static final String CFG_FORMAT = "Format";
	private static final String CFG_DATA_VARIABLES = "DataVariables";
	private static final String CFG_DATA_TYPES = "DataTypes";
	private static final List<Plugin<?>> EMPTY_LIST = Collections.emptyList();
	/**
	 * Max. number of cached {@link MatrixReader}s per specified source variable
	 */
	private static final int MAX_PROPERTIES_PER_VARIABLE = 5;
	/**
	 * (Optional) name of the CUC
	 */
	private final Parameter mCucName;
	/**
	 * Available if {@link #CFG_DATA_VARIABLES} has been specified
	 */
	private final MatrixItemDescription[] mDataVariables;
	/**
	 * The formatter to create the matrix data variable
	 */
	private MatrixFormatter mMatrixFormatter;
	/**
	 * {@link Map} of cached {@link MatrixReader}s with 'source variable name' as
	 * first key (initially empty) and 'matrix properties' as second key
	 */
	private Map<String, Map<String, MatrixReader>> mMatrixReaderCache = new HashMap<String, Map<String,MatrixReader>>();
	/**
	 * (Optional) inner plugin sequence
	 */
	private SequencePlugin mInnerPlugin;

	/**
	 * @param config
	 * @param args
	 * @throws ConfigurationException
	 *             if the plugin is configured invalidly
	 * @throws InterruptedException
	 */
	public Matrix2DataPlugin(PluginConfiguration config,
			String... args) throws ConfigurationException, InterruptedException {
		// First optional argument is the CUC name; if the number of
		// arguments is odd (1 & 3 & ...), the CUC name is the first argument.
		super(config, args.length % 2 == 0 ? args :
			Arrays.copyOfRange(args, 1, args.length));
		// An odd argument count means the first argument is the CUC name and is stripped before
		// the rest reaches the superclass. For example, ["cuc","a","b"] gives CUC "cuc" and
		// variable arguments ["a","b"], while ["a","b"] leaves the CUC name null.
		mCucName = new Parameter(args.length % 2 == 0 ? null : args[0]);

		MatrixFormat matrixFromat;
		// CFG_FORMAT
		try {
			// The format name is upper-cased, so "csv" and "CSV" both select CSV; an unknown name
			// is turned into a ConfigurationException.
			matrixFromat = MatrixFormat.valueOf(config.getTrimmedRequiredValue(
					CFG_FORMAT).toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("invalid " +
					config.getParameter(CFG_FORMAT) + ": " +
					config.getTrimmedValue(CFG_FORMAT));
		}
		// get the formatter instance for the specified format
		mMatrixFormatter = MatrixFormatterFactory.getMatrixFormatter(
				matrixFromat, config);
		// CFG_PLUGINS
		final String pluginsConfig = config.getTrimmedValue(CFG_PLUGINS);
		// Plugins is optional; without it mInnerPlugin stays null and record values are taken
		// straight from the matrix columns.
		if (pluginsConfig != null) {
			try {
				final List<Plugin<?>> plugins =
						PluginParser.parse(
								getServerProject(),
								config.getProfile(),
								pluginsConfig,
								config.getPluginPos());
				mInnerPlugin = new SequencePlugin(getPluginConfig(),
						plugins.toArray(new Plugin[0]));
			} catch (BadPluginException e) {
				throw new ConfigurationException("invalid " +
						config.getParameter(CFG_PLUGINS) + ": " + e.getMessage());
			}
		} else {
			mInnerPlugin = null;
		}
		// CFG_DATA_VARIABLES
		final String[] dataVariablesConfig =
				config.getTrimmedCsvValues(CFG_DATA_VARIABLES);
		// CFG_DATA_TYPES (optional)
		final String[] dataTypesConfig =
				config.getTrimmedCsvValues(CFG_DATA_TYPES);
		// DataTypes is either empty or has exactly one entry per data variable. For example, three
		// variables with two types are rejected.
		if (dataTypesConfig.length != 0 && dataTypesConfig.length !=
				dataVariablesConfig.length) {
			throw new ConfigurationException("invalid " +
					config.getParameter(CFG_DATA_TYPES) + ": if defined, " +
					"it must contain the same number of elements as " +
					CFG_DATA_VARIABLES);
		}
		Variable.Datatype[] dataTypes = new Variable.Datatype[dataTypesConfig.length];
		for (int i = 0; i < dataTypesConfig.length; ++i) {
			try {
				dataTypes[i] = Variable.Datatype.valueOf(
						dataTypesConfig[i].toUpperCase());
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException("invalid " +
						config.getParameter(CFG_DATA_TYPES) + ": " +
						dataTypesConfig[i] + " is no valid datatype. " +
						"Valid values are STRING,MATRIX,DOUBLE,U32,U16,U16CAT,U8,BOOL,TIME,DATE,DATETIME");
			}
		}
		mDataVariables =
				new MatrixItemDescription[dataVariablesConfig.length];
	    for (int i = 0; i < dataVariablesConfig.length; ++i) {
	    	// A null datatype means no DataTypes entry was configured for this variable.
	    	mDataVariables[i] = new MatrixItemDescription(dataVariablesConfig[i],
	    			dataTypes.length == 0 ? null : dataTypes[i]);
		}
		// Warning if the CUC is not in the pool, resp. has been removed
	    if (mCucName.getLiteralValue() != null) {
	    	// Only a literal CUC name can be checked against the pool; a name read from a
	    	// transaction variable is not known until processing.
	    	CucPool.getInstance().addOperationalEventListener(this);
	    }
	}

	@Override
	protected void onProcess(Transaction trans, String sourceVariableName,
			String targetVariableName) throws CheckedPluginException, InterruptedException {
		// Every failure below is reported through handleError and returns without consuming the
		// source or setting the target.
		final MatrixReader matrixReader;
		try {
			matrixReader = getMatrixReader(trans, sourceVariableName);
		} catch(CheckedPluginException e) {
			handleError(trans, e.getMessage());
			return;
		} catch (Transaction.MissingCucException e) {
			handleError(trans, "could not load matrix information from " +
					"project because of: " + SysTool.getMessageOrStackTrace(e));
			return;
		} catch (Cuc.InvalidCucException e) {
			handleError(trans, "could not load matrix information from " +
					"project because of: " + SysTool.getMessageOrStackTrace(e));
			return;
		} catch (InvalidMatrixPropertiesException e) {
			handleError(trans, "could not initialize MatrixReader because " +
					"of: " + e.getMessage());
			return;
		}
		// Current matrix value for the specified variable
		String matrixValue = trans.getValueAsString(sourceVariableName);
		// A null matrix value is skipped entirely: the source is not consumed and the target is
		// not set.
		if (matrixValue != null) {
			try {
				// The matrix value must always be set in order to have access
				// to the matrix information and the matrix records can be
				// evaluated
				matrixReader.setMatrixValue(matrixValue);
				
				MatrixItemDescription[] matrixItemDescriptions =
						matrixReader.getMatrixItemDescriptions();
				int matrixMaxRecordCount = matrixReader.getMatrixMaxRecordCount();
				int matrixRefVarIndex = matrixReader.getMatrixRefVarIndex();
				Object matrixRefVarLimit = matrixReader.getMatrixRefVarLimit();
				
				// The selected records
				// With iteration plugin: list of lists with values of the data variables
				// Without iteration plugin: list of lists *filed in a sparse*
				// form with values from the transaction and selected matrix
				// columns
				List<List<Object>> matrixRecords = matrixReader.getMatrixRecords();
				
				// Records are rebuilt only when an inner sequence or explicit data variables
				// decide the output columns; otherwise the reader's records are formatted
				// unchanged.
				if (mInnerPlugin != null || mDataVariables.length != 0) {
					MatrixItemDescription[] dataVariables;
					if (mDataVariables.length != 0) {
						dataVariables = mDataVariables;
					} else {
						// Without DataVariables the output columns are the matrix's own items,
						// without a datatype.
						int length = matrixItemDescriptions.length;
						dataVariables =
								new MatrixItemDescription[length];
						for (int i = 0; i < length; ++i) {
							dataVariables[i] =
									new MatrixItemDescription(
											matrixItemDescriptions[i].getName(),
											null);
						}
					}
					int count = matrixRecords.size();
					List<List<Object>> newData =
							new ArrayList<List<Object>>(count);
					for (int lineIndex = 0; lineIndex < count; ++lineIndex) {
						List<Object> sourceRecord = matrixRecords.get(lineIndex);
						List<Object> newRecord =
								new ArrayList<Object>(dataVariables.length);
						if (mInnerPlugin != null) {
							try {
								// Assign each matrix value to the same named
								// variable
								int length = Math.min(sourceRecord.size(),
										matrixItemDescriptions.length);
								for (int i = 0; i < length; ++i) {
									trans.maybeSet(
											matrixItemDescriptions[i].getName(),
											sourceRecord.get(i));
								}
								// Process the configured plug-in sequence
								mPerformanceCounter.pause();
								try {
									mInnerPlugin.process(trans);
								} finally {
									mPerformanceCounter.resume();
								}
								// Retrieve the defined data variables within
								// the transaction
								for (MatrixItemDescription dataVariable:
									dataVariables) {
									// Data variables are read back as strings after the inner
									// sequence ran, so the sequence may have changed or created
									// them.
									newRecord.add(trans.getValueAsString(dataVariable.getName()));
								}
							} finally {
								// Remove the iteration variables from the trans
								int length = matrixItemDescriptions.length;
								// All item variables are removed, including those not set for a
								// short record, so no value leaks into the next record or past
								// this plugin.
								for (int i = 0; i < length; ++i) {
									trans.removeVariable(
											matrixItemDescriptions[i].getName());
								}
							}
						} else {
							// Retrieve the defined data variables within
							// the matrix
							for (MatrixItemDescription dataVariable: dataVariables) {
								int dataVariableIndex =
										matrixReader.getMatrixItemIndex(
												dataVariable.getName());
								// A negative index means the name is not a matrix item, so the
								// transaction value is used. An index beyond this record's size
								// yields null.
								Object dataValue = dataVariableIndex < 0 ?
										// The variable is not used within the matrix,
										// therefore the current transaction value will
										// be used
										trans.getValue(dataVariable.getName()):
											dataVariableIndex < sourceRecord.size() ?
													// The source record contains a
													// the data variable value
													sourceRecord.get(dataVariableIndex) :
														// Though the data variable is used
														// within the record format, no data
														// value is provided for this record
														null;

								newRecord.add(dataValue);
							}
						}
						newData.add(newRecord);
					}
					matrixRecords = newData;
					// After rebuilding, the output columns are the data variables, and the
					// formatter is told the reference variable is the first column.
					matrixItemDescriptions = dataVariables;
					matrixRefVarIndex = 0;
				}
				
				String matrixDataValue =
						mMatrixFormatter.format(matrixItemDescriptions,
								matrixRecords, matrixMaxRecordCount, matrixRefVarIndex,
								matrixRefVarLimit);
				// The source is consumed only once formatting succeeded.
				trans.setConsumed(sourceVariableName);
				trans.maybeSet(targetVariableName, matrixDataValue);
			} catch (CalcUnitOutOfRangeException e) {
				handleError(trans, "could not extract the records from the " +
						"matrix variable " + sourceVariableName + " because " +
						"of: "+"[CUCRTJ] " + e.getMessage());
				return;
			} catch (IncompatibleTypeException e) {
				handleError(trans, "could not extract the records from the " +
						"matrix variable " + sourceVariableName + " because " +
						"of: "+e.getMessage());
				return;
			} catch (MatrixFormatterException e) {
				handleError(trans, "could not create the matrix data variable " +
						targetVariableName + " because of: " + e.getMessage());
				return;
			}
		}
	}

	@Override
	public void terminate() {
		super.terminate();
		if (mInnerPlugin != null) mInnerPlugin.terminate();
		// Only the model instance deregisters, matching the single registration made in the
		// constructor.
		if (this == mModel && mCucName.getLiteralValue() != null) {
			CucPool.getInstance().removeOperationalEventListener(this);
		}
		// Each cached reader is destroyed before it is dropped, because the cache holds the only
		// reference kept here.
		for (final Map<String, MatrixReader> matrixReaderCache :
			mMatrixReaderCache.values()) {
			Iterator<MatrixReader> it = matrixReaderCache.values().iterator();
			while (it.hasNext()) {
				it.next().destroy();
				it.remove();
			}
		}
		mMatrixReaderCache.clear();
	}
	
	/**
	 * Creates a 'light weight' copy of this plugin where the cloned instance
	 * shares the same configuration object, but has its own formatter, inner
	 * plugin copy and caches.
	 * 
	 * @return a 'light weight' copy of this plugin.
	 * @throws CheckedPluginException
	 * @throws InterruptedException
	 */
	@Override
	public Matrix2DataPlugin copy() throws CheckedPluginException, InterruptedException {
		Matrix2DataPlugin plugin = (Matrix2DataPlugin)super.copy();
		// Readers hold the matrix value set per transaction, so a copy gets its own formatter,
		// reader cache and inner sequence instead of sharing them.
		plugin.mMatrixFormatter = mMatrixFormatter.copy();
		plugin.mMatrixReaderCache =
				new HashMap<String, Map<String,MatrixReader>>();
		if (mInnerPlugin != null) {
			plugin.mInnerPlugin = (SequencePlugin) mInnerPlugin.copy();
		}
		return plugin;
	}	

	@Override
	public boolean isModified(PluginConfiguration config) {
		if (super.isModified(config)) return true;
		// A change in the inner sequence's configuration also counts as a modification of this
		// plugin.
		if (mInnerPlugin != null) return mInnerPlugin.isModified(config);
		return false;
	}

	@Override
	public List<Plugin<?>> getPlugins() {
		return mInnerPlugin == null ? EMPTY_LIST : mInnerPlugin.getPlugins();
	}

	// ---- CucPoolOperationalEventListener

	@Override
	public void onEvent(CucPoolOperationalEvent event, Set<String> cucNames) {
		switch (event) {
			// Warning if the CUC is not in the pool
			case AFTER_INIT:
				if (!cucNames.contains(mCucName.getLiteralValue())) {
					logWarn("CUC ["+mCucName.getLiteralValue()+"] not found");
				}
				break;
			// Warning if the CUC has been removed
			case AFTER_REMOVE:
				if (cucNames.contains(mCucName.getLiteralValue())) {
					logWarn("CUC ["+mCucName.getLiteralValue()+"] removed");
				}
				break;
			default:
				// nothing
		}
	}

	/**
	 * Reads the matrix properties of the specified source variable and
	 * returns a {@link MatrixReader} which is configured with the matrix
	 * properties. {@link MatrixReader}s are cached, therefore if the same
	 * variable is accessed repeatedly, the same instance is returned instead
	 * of a new instance. A maximum of {@link #MAX_PROPERTIES_PER_VARIABLE}
	 * instances are cached per variable.
	 * 
	 * @param trans
	 *            the {@link Transaction} to be evaluated
	 * @param sourceVariableName
	 *            the name of the matrix variable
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
	private MatrixReader getMatrixReader(Transaction trans,
			String sourceVariableName) throws CheckedPluginException,
			Cuc.InvalidCucException, InvalidMatrixPropertiesException,
			Transaction.MissingCucException {
		// Get CUC from pool
		final String cucName = mCucName.getValueAsString(trans);
		// A null CUC name is accepted only when the transaction itself names a CUC. A non-literal
		// parameter that resolves to null hints at missing quotes.
		if (cucName == null && trans.getCucName() == null) {
			throw new CheckedPluginException("CUC is not specified" +
					(mCucName.isLiteral() ? "" : " (" +
							mCucName.getVariableName() +
							"), missing quotes in configuration?"));
		}
		Cuc cuc = trans.getCuc(cucName);
		String matrixProperties;
		// The CUC instance is locked while its matrix properties are read.
		synchronized(cuc) {
			matrixProperties = cuc.getMatrixProperties(sourceVariableName);
		}
		if (matrixProperties == null) {
			throw new CheckedPluginException(sourceVariableName +
					" is no matrix variable of the CUC " + cuc.getName());
		}
		// Get the inner map with cached MatrixReaders for the current V => SV
		// mapping.
		Map<String, MatrixReader> matrixReaderCache =
				mMatrixReaderCache.get(sourceVariableName);
		// The cache has two levels: the source variable name, then the properties string. A new
		// properties string for the same variable creates a new reader instead of reconfiguring
		// the old one.
		if (matrixReaderCache == null) {
			// Create a new LinkedHashMap for this V => SV mapping as inner map
			matrixReaderCache = new LinkedHashMap<String, MatrixReader>(
					MAX_PROPERTIES_PER_VARIABLE + 1, 1) {
				/**
				 * Auto removes oldest entries.
				 */
				@Override
				protected boolean removeEldestEntry(
						Map.Entry<String, MatrixReader> eldest) {
					// Insertion order, not access order, is kept, so the oldest reader is
					// destroyed when a sixth properties string arrives. A capacity of 6 with load
					// factor 1 avoids rehashing before that happens.
					if (size() > MAX_PROPERTIES_PER_VARIABLE) {
						eldest.getValue().destroy();
						return true;
					}
					return false;
				}				
			};
			mMatrixReaderCache.put(sourceVariableName, matrixReaderCache);
		}
		MatrixReader matrixReader = matrixReaderCache.get(matrixProperties);
		if (matrixReader == null) {
			matrixReader = new MatrixReader(matrixProperties);
			matrixReaderCache.put(matrixProperties, matrixReader);
		}
		return matrixReader;
	}
}
