package com.brirodor.server.plugin.cuc;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolOperationalEvent;
import com.brirodor.server.cuc.pool.CucPoolOperationalEventListener;
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Set;

/**
 * Plugin to rename variables in the transaction from alias (user name) to technical (internal ID) name.
 * The variable renaming process will be applied only on variables within the CalcUnit.<br>
 * <br>
 * <b>cucName</b><br>
 * The name of the CalcUnit as specified in the CalcUnit pool:<br>
 * - if set, the plugin refers to the named CalcUnit only<br>
 * - if not set, the plugin refers to the current CalcUnit of the transaction<br>
 * A literal name is checked against the pool, a warning is logged if the CalcUnit is not found or removed.
 */
public class Alias2TechPlugin extends AbstractPlugin<Void> implements CucPoolOperationalEventListener {

    /**
     * Either a literal CUC name or a reference resolved per transaction; null means the
     * transaction's current CUC.
     */
    private final Parameter mCucName;

    /**
     * @param cfg    configuration of the plugin as found in the server configuration file
     * @param cucName the name of the CalcUnit as specified in the CalcUnit pool
     */
    public Alias2TechPlugin(PluginConfiguration cfg, String cucName) throws ConfigurationException {
        super(cfg);
        mCucName = new Parameter(cucName);
        // Only a literal name can be checked against pool events, so only then is a listener
        // registered.
        if (mCucName.getLiteralValue() != null) {
            CucPool.getInstance().addOperationalEventListener(this);
        }
    }

    /**
     * @param cfg    configuration of the plugin as found in the server configuration file
     */
    public Alias2TechPlugin(PluginConfiguration cfg) throws ConfigurationException {
        this(cfg, null);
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
            // Renames each CUC variable from its name to its ID. cucName is null here when only
            // the transaction names the CUC.
            for (Variable var: trx.getCuc(cucName).getVariables()) {
                trx.renameVariable(var.getName(), var.getID());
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
