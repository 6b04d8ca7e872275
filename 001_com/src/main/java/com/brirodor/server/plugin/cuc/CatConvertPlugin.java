package com.brirodor.server.plugin.cuc;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolOperationalEvent;
import com.brirodor.server.cuc.pool.CucPoolOperationalEventListener;
import com.brirodor.server.cuc.runtime.VariableCategorical;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Set;

/**
 * Plugin to convert the values of categorical variables in the transaction between categorical name, ID and index.<br>
 * The conversion will be applied only on the categorical variables of the CalcUnit.<br>
 * <br>
 * <b>conversion</b><br>
 * The type of conversion to use (one of: NAME2ID, NAME2INDEX, ID2NAME, ID2INDEX, INDEX2ID, INDEX2NAME)<br>
 * <br>
 * <b>cucName</b><br>
 * The name of the CalcUnit in which to lookup the categorical values. If not set, the current CalcUnit of the
 * transaction is used.
 */
public class CatConvertPlugin extends AbstractPlugin<Void> implements CucPoolOperationalEventListener {

    /**
     * The part before "2" is the form expected in the transaction; the error message uses it.
     */
    private enum Conversion {
        NAME2ID, NAME2INDEX, ID2NAME, ID2INDEX, INDEX2ID, INDEX2NAME
    }

    private final Parameter mCucName;
    private final Conversion mConversion;

    /**
     * @param cfg    configuration of the plugin as found in the server configuration file
     * @param conversion the conversion to be applied on the categorical variables
     * @param cucName the name of the CalcUnit as specified in the CalcUnit pool
     */
    public CatConvertPlugin(PluginConfiguration cfg, String conversion, String cucName) throws ConfigurationException {
        super(cfg);
        mCucName = new Parameter(cucName);
        try {
            // Matching is case-insensitive. A null conversion throws NullPointerException here
            // rather than ConfigurationException.
            mConversion = Conversion.valueOf(conversion.toUpperCase());
        }
        catch (IllegalArgumentException x) {
            throw new ConfigurationException("invalid conversion type: " + conversion);
        }
        // Registered only for a literal name, the only kind that can be checked against pool
        // events.
        if (mCucName.getLiteralValue() != null) {
            CucPool.getInstance().addOperationalEventListener(this);
        }
    }

    /**
     * @param cfg    configuration of the plugin as found in the server configuration file
     * @param conversion the conversion to be applied on the categorical variables
     */
    public CatConvertPlugin(PluginConfiguration cfg, String conversion) throws ConfigurationException {
        this(cfg, conversion, null);
    }

    @Override
    public Void onProcess(Transaction trx) throws CheckedPluginException {
        final String cucName = mCucName.getValueAsString(trx);
        // An error occurs only when neither the parameter nor the transaction names a CUC. The
        // hint covers a name read as a variable reference because of missing quotes.
        if (cucName == null && trx.getCucName() == null) {
            handleError(trx, "CUC is not specified"+(mCucName.isLiteral() ? "" : " ("+mCucName.getVariableName() + "), missing quotes in configuration?"));
            return null;
        }
        try {
            for (VariableCategorical var: trx.getCuc(cucName).getCategoricalVariables()) {
                // Values are looked up by variable ID, so values stored under alias names are not
                // found and stay unconverted.
                final Object val = trx.getValue(var.getID());
                if (val == null) {
                    continue;
                }
                final String nameOrIdOrIndex = SysTool.trim2Null(val.toString());
                // Blank values are skipped like null ones and keep their original value.
                if (nameOrIdOrIndex == null) {
                    continue;
                }

                final VariableCategorical.Value convertedValue;
                switch (mConversion) {
                    case NAME2ID:    convertedValue = var.getIdByName(nameOrIdOrIndex); break;
                    case NAME2INDEX: convertedValue = var.getIndexByName(nameOrIdOrIndex); break;
                    case ID2NAME:    convertedValue = var.getNameById(nameOrIdOrIndex); break;
                    case ID2INDEX:   convertedValue = var.getIndexById(nameOrIdOrIndex); break;
                    case INDEX2ID:   convertedValue = var.getIdByIndex(nameOrIdOrIndex); break;
                    case INDEX2NAME: convertedValue = var.getNameByIndex(nameOrIdOrIndex); break;
                    default: convertedValue = null;
                }
                // Only reachable through the default branch, i.e. a Conversion constant without a
                // case above.
                if (convertedValue == null) {
                    throw new RuntimeException("conversion "+mConversion+" not yet implemented!");
                }
                if (convertedValue.isUnknown()) {
                    // For example, NAME2ID reports "not a valid categorical NAME".
                    handleError(trx, "categorical value ["+val+"] for catecorical variable ["+var.getName()+"] is not a valid categorical "+mConversion.toString().substring(0, mConversion.toString().indexOf("2")));
                }
                // Reached after an unknown value too whenever handleError returns, so the unknown
                // result is still stored.
                trx.set(var.getID(), convertedValue);
            }
        }
        catch (Cuc.InvalidCucException x) {
            handleError(trx, x.getMessage());
        }
        catch (Transaction.MissingCucException x) {
            handleError(trx, x.getMessage());
        }
        return null;
    }

    @Override
    public void terminate() {
        super.terminate();
        // Mirrors the constructor: only the mModel instance with a literal name removes the
        // listener.
        if (this == mModel && mCucName.getLiteralValue() != null) {
            CucPool.getInstance().removeOperationalEventListener(this);
        }
    }

    @Override
    public void onEvent(CucPoolOperationalEvent evt, Set<String> cucNames) {
        switch (evt) {
            case AFTER_INIT:
                // Warns when the literal name is absent from the pool after init.
                if (!cucNames.contains(mCucName.getLiteralValue())) {
                    logWarn("CUC [" + mCucName.getLiteralValue() + "] not found");
                }
                break;
            case AFTER_REMOVE:
                // Warns only when the removed names include this plugin's CUC.
                if (cucNames.contains(mCucName.getLiteralValue())) {
                    logWarn("CUC [" + mCucName.getLiteralValue() + "] removed");
                }
                break;
            default:
                break;
        }
    }
}
