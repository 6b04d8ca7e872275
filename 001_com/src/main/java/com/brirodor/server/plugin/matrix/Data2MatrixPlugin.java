/*
 * Turns delimited text held in one transaction variable into the value of a matrix variable of a
 * CUC. onProcess parses the text with the configured MatrixParser and takes the first row as item
 * names. It writes each later row as one record through a MatrixUpdater, which getMatrixUpdater
 * builds from the CUC's matrix properties and caches per variable and properties string. Optional
 * inner plugins run once per record and can read and rewrite the items as transaction variables
 * before they are stored. The CUC pool listener only logs when a literally named CUC is missing or
 * removed, and terminate releases the cached updaters.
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
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.BadPluginException;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginComposite;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.core.PluginParser;
import com.brirodor.server.plugin.workflow.SequencePlugin;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Data2MatrixPlugin extends AbstractVariableMapPlugin implements PluginComposite,
        CucPoolOperationalEventListener {
    private static final String CFG_FORMAT = "Format";
    private static final String CFG_TRIM = "Trim";
    private static final String CFG_PLUGINS = "Plugins";
    
    private static final List<Plugin<?>> EMPTY_LIST = Collections.emptyList();
    
    /**
     * Limit on cached updaters per matrix variable. Each distinct properties string of that
     * variable takes one slot.
     */
    private static final int MAX_PROPERTIES_PER_VARIABLE = 5;
    
    private final Parameter mCucName;
    
    private final boolean mTrim;
    
    private MatrixParser mMatrixParser;
    /**
     * Keyed first by matrix variable name, then by the CUC's properties string for it. This
     * instance owns the map, and terminate empties it.
     */
    private Map<String, Map<String, MatrixUpdater>> mMatrixUpdaterCache = new HashMap<String, Map<String, MatrixUpdater>>();
    /**
     * Null when no Plugins script is configured. This choice switches onProcess between direct
     * item mapping and a run of the inner plugins per record.
     */
    private SequencePlugin mInnerPlugin;
    
    public Data2MatrixPlugin(PluginConfiguration configuration, String... args) throws ConfigurationException,
            InterruptedException {
        // An odd argument count means the first argument names the CUC and only the remaining
        // pairs go to the superclass. With an even count, such as four arguments, no CUC name is
        // given and the Parameter holds null.
        super(configuration, args.length % 2 == 0 ? args : Arrays.copyOfRange(args, 1, args.length));
        mCucName = new Parameter(args.length % 2 == 0 ? null : args[0]);
        
        MatrixFormat format;
        
        try {
            // The trimmed format name is upper-cased and matched against the MatrixFormat
            // constants. A name that matches none becomes a ConfigurationException showing the
            // parameter and its value.
            format = MatrixFormat.valueOf(configuration.getTrimmedRequiredValue(CFG_FORMAT).toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_FORMAT) + ": "
                    + configuration.getTrimmedValue(CFG_FORMAT));
        }
         
        mMatrixParser = MatrixParserFactory.getMatrixParser(format, 1, configuration);
        // Trim defaults to false, so values are written to the matrix as parsed.
        mTrim = configuration.getValue(CFG_TRIM, false);
        
        String script = configuration.getTrimmedValue(CFG_PLUGINS);
        
        if (script != null) {
            try {
                // The script is parsed with this plugin's profile and position, and the resulting
                // plugins are wrapped in one sequence. A parse failure is rethrown as a
                // ConfigurationException.
                List<Plugin<?>> plugins = PluginParser.parse(getServerProject(), configuration.getProfile(),
                        script, configuration.getPluginPos());
                mInnerPlugin = new SequencePlugin(getPluginConfig(), plugins.toArray(new Plugin<?>[0]));
            } catch (BadPluginException ex) {
                throw new ConfigurationException("invalid " + configuration.getParameter(CFG_PLUGINS)
                        + ": " + ex.getMessage());
            }
        }
        else {
            mInnerPlugin = null;
        }
        
        // only a literal CUC name can be watched in the CUC pool
        if (mCucName.getLiteralValue() != null) {
            // Registered here per constructed instance. terminate removes it only for the instance
            // that is its own model.
            CucPool.getInstance().addOperationalEventListener(this);
        }
    }
    
    @Override
    protected void onProcess(Transaction transaction, String orgVariable, String matrixVariable)
            throws CheckedPluginException, InterruptedException {
        MatrixUpdater matrixUpdater;
        
        try {
            // Failure to find the CUC, to read its matrix properties or to build the updater goes
            // to handleError and ends the call without touching either variable.
            matrixUpdater = getMatrixUpdater(transaction, matrixVariable);
        } catch (CheckedPluginException ex) {
            handleError(transaction, ex.getMessage());
            return;
        } catch (Cuc.InvalidCucException ex) {
            handleError(transaction, "could not load matrix information from project because of: "
                    + SysTool.getMessageOrStackTrace(ex));
            return;
        } catch (Transaction.MissingCucException ex) {
            handleError(transaction, "could not load matrix information from project because of: "
                    + SysTool.getMessageOrStackTrace(ex));
            return;
        } catch (InvalidMatrixPropertiesException ex) {
            handleError(transaction, "could not initialize MatrixUpdater because of: "
                    + ex.getMessage());
            return;
        }
        
        Object data = transaction.getValue(orgVariable);
        
        // A missing source value leaves the source unconsumed and the target unset.
        if (data == null) {
            return;
        }
        
        List<List<String>> matrixData;
        
        try {
            matrixData = mMatrixParser.parse(data.toString());
            
            // Parser warnings are logged but do not stop processing.
            List<String> warnings = mMatrixParser.getWarnings();
            int count = warnings.size();
            
            for (int i = 0; i < count; i++) {
                logWarn(warnings.get(i));
            }
        } catch (MatrixParserException ex) {
            handleError(transaction, "could not parse matrix string for OrgVariable [" + orgVariable
                    + "] because of: " + ex.getMessage());
            return;
        }
        
        if (isDebugEnabled()) {
            logDebug(matrixData != null ? matrixData.toString() : "");
        }
        
        // With no rows the matrix value is null. A header alone gives "" and no records, and only
        // with at least one data row does the record loop run.
        int matrixSize = matrixData == null ? 0 : matrixData.size();
        String matrixValue = matrixSize == 0 ? null : "";
        
        if (matrixSize > 1) {
            try {
                final List<String> itemNames = matrixData.get(0);
                final int itemCount = itemNames.size();
                
                boolean[] invalidItem = null;
                
                if (mInnerPlugin == null) {
                    // if we have no inner plugin we can avoid unnecessary calls to
                    // matrixUpdater.isMatrixItem() by investigating the item names once
                    invalidItem = new boolean[itemCount];
                    
                    for (int item = 0; item < itemCount; item++) {
                        String itemName = itemNames.get(item);
                        
                        if (! matrixUpdater.isMatrixItem(itemName)) {
                            invalidItem[item] = true;
                            
                            if (isWarnEnabled()) {
                                logWarn("item " + itemName + " is undefined for the matrix " + matrixVariable);
                            }
                        }
                    }
                }
                
                // records are processed from the last one to the first one
                for (int rec = matrixSize - 1; rec > 0; rec--) {
                    // Each pass starts from the value built by the previous pass. With a header
                    // and two records, the pass for record 2 starts from "" and the pass for
                    // record 1 extends its result, which becomes the final matrix value.
                    matrixUpdater.setMatrixValue(matrixValue);
                    matrixUpdater.addEmptyRecord();
                    
                    List<String> rowData = matrixData.get(rec);
                    
                    // although we validate the number of items only once, we cannot guarantee that all
                    // records are of the same length. Therefore we must constrain this loop to the length
                    // of this particular data record or we could get an IndexOutOfBoundsException
                    int itemCountCapped = Math.min(rowData.size(), itemNames.size());
                    
                    if (mInnerPlugin == null) {
                        for (int item = 0; item < itemCountCapped; item++) {
                            // Names the updater rejected were marked once from the header, so only
                            // accepted items are written.
                            if (invalidItem[item]) {
                                continue;
                            }
                            
                            String value = rowData.get(item);
                            
                            // A null value is skipped, leaving that item as addEmptyRecord left
                            // it.
                            if (value != null) {
                                // trim if configured
                                matrixUpdater.setRecordItem(itemNames.get(item),
                                        mTrim ? value.trim() : value);
                            }
                        }
                    }
                    else {
                        // the record items are passed to the inner plugins as transaction variables
                        try {
                            for (int item = 0; item < itemCountCapped; item++) {
                                // Header names become transaction variables holding this row's
                                // values. For a short row the trailing names are not set.
                                transaction.maybeSet(itemNames.get(item), rowData.get(item));
                            }
                            
                            // The counter is paused while the inner plugins run and is resumed in
                            // the finally block even if they throw.
                            mPerformanceCounter.pause();
                            
                            try {
                                mInnerPlugin.process(transaction);
                            } finally {
                                mPerformanceCounter.resume();
                            }
                            
                            // Values are read back for every item the updater reports, not only
                            // the header names, so inner plugins can fill items the text lacks.
                            for (String itemName : matrixUpdater.getMatrixItem()) {
                                String value = transaction.getValueAsString(itemName);
                                
                                if (value != null) {
                                    // trim if configured
                                    matrixUpdater.setRecordItem(itemName, mTrim ? value.trim() : value);
                                }
                            }
                        } finally {
                            // All header names are removed, even beyond a short row's length, so
                            // one row's values are not left behind for the next row or for later
                            // plugins.
                            final int removeItemCount = itemNames.size();
                            
                            for (int item = 0; item < removeItemCount; item++) {
                                transaction.removeVariable(itemNames.get(item));
                            }
                        }
                    }
                    
                    matrixValue = matrixUpdater.getNewMatrixValue();
                }
            } catch (CalcUnitOutOfRangeException ex) {
                // A conversion error aborts the whole matrix, and the source variable is then not
                // consumed.
                handleError(transaction, "could not create the matrix variable " + matrixVariable
                        + " because of: [CUCRTJ] " + ex.getMessage());
                return;
            } catch (IncompatibleTypeException ex) {
                handleError(transaction, "could not create the matrix variable " + matrixVariable
                        + " because of: " + ex.getMessage());
                return;
            }
        }
        
        // Reached only on success. The target gets null for an empty parse and "" for a
        // header-only text.
        transaction.setConsumed(orgVariable);
        transaction.maybeSet(matrixVariable, matrixValue);
    }
    
    @Override
    public void terminate() {
        super.terminate();
        
        if (mInnerPlugin != null) {
            mInnerPlugin.terminate();
        }
        
        // Only the instance that is its own model removes the listener, so terminating a copy
        // leaves the registration in place.
        if (this == mModel && mCucName.getLiteralValue() != null) {
            CucPool.getInstance().removeOperationalEventListener(this);
        }
        
        // Each cached updater is destroyed before it is removed. Copies hold their own caches, so
        // only this instance's updaters are released.
        for (Map<String, MatrixUpdater> cucMap : mMatrixUpdaterCache.values()) {
            for (Iterator<MatrixUpdater> iter = cucMap.values().iterator(); iter.hasNext(); ) {
                iter.next().destroy();
                iter.remove();
            }
        }
        
        mMatrixUpdaterCache.clear();
    }
    
    @Override
    public Data2MatrixPlugin copy() throws CheckedPluginException, InterruptedException {
        Data2MatrixPlugin copy = (Data2MatrixPlugin) super.copy();
        
        // The parser and cache are replaced so that a copy has its own warnings list and its own
        // updaters, which its terminate destroys without affecting the original.
        copy.mMatrixParser = mMatrixParser.copy();
        copy.mMatrixUpdaterCache = new HashMap<String, Map<String, MatrixUpdater>>();
        
        if (mInnerPlugin != null) {
            copy.mInnerPlugin = (SequencePlugin) mInnerPlugin.copy();
        }
        
        return copy;
    }
   
    @Override
    public boolean isModified(PluginConfiguration configuration) {
        // A changed configuration of the inner plugins also counts as a modification.
        if (super.isModified(configuration)) {
            return true;
        }
        
        if (mInnerPlugin != null) {
            return mInnerPlugin.isModified(configuration);
        }
        
        return false;
    }
    
    @Override
    public List<Plugin<?>> getPlugins() {
        // Without inner plugins the shared immutable empty list is returned.
        return mInnerPlugin == null ? EMPTY_LIST : mInnerPlugin.getPlugins();
    }
    
    @Override
    public void onEvent(CucPoolOperationalEvent event, Set<String> cucNames) {
        // cucNames holds the CUCs affected by the event. After init a missing literal name is
        // warned about; after removal a listed name is.
        switch (event) {
        case AFTER_INIT:
            if (! cucNames.contains(mCucName.getLiteralValue())) {
                logWarn("CUC [" + mCucName.getLiteralValue() + "] not found");
            }
            
            break;
            
        case AFTER_REMOVE:
            if (cucNames.contains(mCucName.getLiteralValue())) {
                logWarn("CUC [" + mCucName.getLiteralValue() + "] removed");
            }
            
            break;
        default:
            break;
        }
    }
    
    @SuppressWarnings("serial")
    private MatrixUpdater getMatrixUpdater(Transaction transaction, String matrixVariable)
            throws CheckedPluginException, Cuc.InvalidCucException, InvalidMatrixPropertiesException,
                Transaction.MissingCucException {
        // Evaluated against the transaction and may be null. A null name is accepted only when the
        // transaction has a CUC name of its own.
        String cucName = mCucName.getValueAsString(transaction);
        
        if (cucName == null && transaction.getCucName() == null) {
            // When the name came from a variable, the message names that variable and hints at
            // missing quotes around a literal.
            throw new CheckedPluginException("CUC is not specified"
                    + (mCucName.isLiteral() ? "" : " (" + mCucName.getVariableName()
                    + "), missing quotes in configuration?"));
        }
        
        Cuc cuc = transaction.getCuc(cucName);
        String matrixProperties;
        
        // Locks the CUC while its properties for this variable are read.
        synchronized (cuc) {
            matrixProperties = cuc.getMatrixProperties(matrixVariable);
        }

        // Null properties mean the variable is not a matrix of this CUC.
        if (matrixProperties == null) {
            throw new CheckedPluginException(matrixVariable + " is no matrix variable of the CUC "
                    + cuc.getName());
        }
        
        Map<String, MatrixUpdater> cucMatrixVarMap = mMatrixUpdaterCache.get(matrixVariable);
        
        if (cucMatrixVarMap == null) {
            // the number of MatrixUpdaters per variable is limited to
            // MAX_PROPERTIES_PER_VARIABLE; the eldest one is destroyed
            cucMatrixVarMap = new LinkedHashMap<String, MatrixUpdater>(MAX_PROPERTIES_PER_VARIABLE + 1, 1.0f) {
                // The map keeps insertion order, so the eldest entry is the first properties
                // string cached, not the least recently used. Putting a sixth distinct string
                // destroys and drops the first updater.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, MatrixUpdater> eldest) {
                    if (size() > MAX_PROPERTIES_PER_VARIABLE) {
                        eldest.getValue().destroy();
                        return true;
                    }
                    
                    return false;
                }
            };
            
            mMatrixUpdaterCache.put(matrixVariable, cucMatrixVarMap);
        }
        
        // If a CUC's properties for this variable change, the new string gets a new updater. The
        // old updater stays cached until it is evicted or terminate runs.
        MatrixUpdater matrixUpdater = cucMatrixVarMap.get(matrixProperties);
        
        if (matrixUpdater == null) {
            matrixUpdater = new MatrixUpdater(matrixProperties);
            cucMatrixVarMap.put(matrixProperties, matrixUpdater);
        }
        
        return matrixUpdater;
    }
}
