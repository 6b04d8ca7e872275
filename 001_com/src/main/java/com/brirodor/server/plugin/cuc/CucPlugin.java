/*
 * Runs a CalcUnit against a transaction. It resolves the configured name, or the transaction's
 * current CalcUnit, resets the unit to its defaults and copies each non-null input value into it.
 * It then copies every output back, flagging outputs that still hold their default. Errors for a
 * missing CalcUnit or a rejected value go to handleError. With a literal name, the plugin also
 * listens to pool events to warn when that CalcUnit is not found after init or is removed.
 */
package com.brirodor.server.plugin.cuc;

import com.brirodor.cucrt.CalcUnitOutOfRangeException;
import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolOperationalEvent;
import com.brirodor.server.cuc.pool.CucPoolOperationalEventListener;
import com.brirodor.server.cuc.runtime.IncompatibleTypeException;
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Set;

public class CucPlugin extends AbstractPlugin<Void> implements CucPoolOperationalEventListener {

    /**
     * Can be a literal name or a reference resolved per transaction through getValueAsString.
     */
    private final Parameter mCucName;

    /**
     * @param cfg    configuration of the plugin as found in the server configuration file
     * @param cucName the name of the CalcUnit as specified in the CalcUnit pool
     */
    public CucPlugin(PluginConfiguration cfg, String cucName) throws ConfigurationException {
        super(cfg);
        mCucName = new Parameter(cucName);
        // Only a literal name is known at construction time, so only then is the pool listener
        // registered.
        if (mCucName.getLiteralValue() != null) {
            CucPool.getInstance().addOperationalEventListener(this);
        }
    }

    /**
     * @param cfg    configuration of the plugin as found in the server configuration file
     */
    public CucPlugin(PluginConfiguration cfg) throws ConfigurationException {
        // A null name means the transaction's current CalcUnit is used.
        this(cfg, null);
    }

    @Override
    public Void onProcess(Transaction trx) throws CheckedPluginException {
        final String cucName = mCucName.getValueAsString(trx);
        // Both names are null; for a non-literal parameter the message adds the variable name and
        // a hint about quoting.
        if (cucName == null && trx.getCucName() == null) {
            handleError(trx, "CUC is not specified"+(mCucName.isLiteral() ? "" : " ("+mCucName.getVariableName() + "), missing quotes in configuration?"));
            return null;
        }
        try {
            // cucName can be null here only when the transaction names a current CalcUnit.
            Cuc cuc = trx.getCuc(cucName);
            // The lock covers the whole reset, input and output sequence, so concurrent
            // transactions that use the same Cuc object cannot mix their inputs and outputs.
            synchronized (cuc) {
                // Resetting first keeps inputs that are absent from this transaction from holding
                // values left by an earlier run.
                cuc.setDefaultValues();
                for (Variable var: cuc.getInputVariables()) {
                    final Object val = trx.getValue(var.getID());
                    if (val == null) {
                        continue; // continue with default value
                    }
                    try {
                        // The variable is marked consumed before setValue, so a rejected value is
                        // also consumed. The error is reported and the loop goes on with the next
                        // input.
                        trx.setConsumed(var.getID());
                        cuc.setValue(var, val);
                    }
                    catch (CalcUnitOutOfRangeException x) {
                        handleError(trx, "invalid "+var.getID()+" for CUC ["+cuc+"]: [CUCRTJ] "+x.getMessage());
                    }
                    catch (IncompatibleTypeException x) {
                        handleError(trx, "invalid "+var.getID()+" for CUC ["+cuc+"]: "+x.getMessage());
                    }
                }
                // Outputs are read only after every input is set, and they are written even when
                // some inputs were rejected, as long as handleError returns.
                for (Variable var: cuc.getOutputVariables()) {
                    String id = var.getID();
                    trx.set(id,  cuc.getValue(var));
                    if (cuc.isDefault(var)) {
                        trx.setDefaulted(id);
                    }
                }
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
        // The listener is removed only when this instance is mModel and the name is literal.
        if (this == mModel && mCucName.getLiteralValue() != null) {
            CucPool.getInstance().removeOperationalEventListener(this);
        }
    }

    @Override
    public void onEvent(CucPoolOperationalEvent evt, Set<String> cucNames) {
        // After init, the plugin warns if its literal name is not in cucNames; after a removal, it
        // warns if the name is among the removed ones. Other events are ignored.
        switch (evt) {
            case AFTER_INIT:
                if (!cucNames.contains(mCucName.getLiteralValue())) {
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
}
