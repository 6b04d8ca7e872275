/*
 * Copies tenant and CUC details into configured transaction variables. The constructor reads up to
 * four target names, rejects a configuration that defines none, and registers with the CucPool
 * singleton when the CUC name is a literal. onProcess sets tenant id and name when the transaction
 * has a tenant, then resolves the CUC and sets its name and revision, sending failures to
 * handleError or logWarn. onEvent only logs warnings about the literal CUC, and terminate
 * unregisters the listener on the model instance.
 */
package com.brirodor.server.plugin.tenant;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolOperationalEvent;
import com.brirodor.server.cuc.pool.CucPoolOperationalEventListener;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Set;

public class TenantEnrichmentPlugin extends AbstractPlugin<Void>
implements CucPoolOperationalEventListener {
    private static final String CFG_VAR_TENANT_ID = "VarTenantId";
    private static final String CFG_VAR_TENANT_NAME = "VarTenantName";
    private static final String CFG_VAR_CUC_NAME = "VarCucName";
    private static final String CFG_VAR_CUC_REVISION = "VarCucRevision";

    private final Parameter mCucName;
    
    private final String mVarTenantId;
    private final String mVarTenantName;
    private final String mVarCucName;
    private final String mVarCucRevision;

    public TenantEnrichmentPlugin(PluginConfiguration config) throws ConfigurationException {
        this(config, null);
    }
    public TenantEnrichmentPlugin(PluginConfiguration config, String cucName)
    throws ConfigurationException {
        super(config);

        // The single-argument constructor passes null here, and a Parameter is still created from
        // it.
        mCucName = new Parameter(cucName);
        
        mVarTenantId = config.getTrimmedValue(CFG_VAR_TENANT_ID);
        mVarTenantName = config.getTrimmedValue(CFG_VAR_TENANT_NAME);
        mVarCucName = config.getTrimmedValue(CFG_VAR_CUC_NAME);
        mVarCucRevision = config.getTrimmedValue(CFG_VAR_CUC_REVISION);

        // All four names absent would leave onProcess with nothing to write, so this is rejected
        // at configuration time.
        if (mVarTenantId == null && mVarTenantName == null &&
            mVarCucName == null && mVarCucRevision == null) {
            throw new ConfigurationException("at least " + CFG_VAR_TENANT_ID + ", " +
                                             CFG_VAR_TENANT_NAME + ", " +
                                             CFG_VAR_CUC_NAME + " or " +
                                             CFG_VAR_CUC_REVISION + " must be defined");
        }
        
        // Only a literal name can be checked against the pool's CUC sets in onEvent, so only then
        // is the listener registered.
        if (mCucName.getLiteralValue() != null) {
            CucPool.getInstance().addOperationalEventListener(this);
        }
    }

    @Override
    public Void onProcess(Transaction transaction) throws CheckedPluginException {
        if (mVarTenantId != null || mVarTenantName != null) {
            Tenant tenant = transaction.getTenant();
            // Without a tenant the tenant variables stay unset and no error is raised.
            if (tenant != null) {
                if (mVarTenantId != null) {
                    transaction.set(mVarTenantId, String.valueOf(tenant.getId()));
                }
                
                if (mVarTenantName != null) {
                    transaction.set(mVarTenantName, tenant.getName());
                }
            }
        }
        
        if (mVarCucName != null || mVarCucRevision != null) {
            String cucName = mCucName.getValueAsString(transaction);
            // The error needs both sources empty; a null parameter value with a CUC name on the
            // transaction still reaches getCuc with null. For a non-literal parameter the message
            // names its variable and hints at missing quotes.
            if (cucName == null && transaction.getCucName() == null) {
                handleError(transaction,
                            "CUC is not specified" +
                            (!mCucName.isLiteral() ? " (" + mCucName.getVariableName() + "), missing quotes" +
                            " in configuration?" : ""));
                return null;
            }
            
            try {
                Cuc cuc = transaction.getCuc(cucName);
                if (mVarCucName != null) {
                    transaction.set(mVarCucName, cuc.getName());
                }
                
                if (mVarCucRevision != null) {
                    transaction.set(mVarCucRevision, cuc.getRevisionAsString() );
                }
            } catch (Cuc.InvalidCucException e) {
                handleError(transaction, e.getMessage());
            } catch (Transaction.MissingCucException e) {
                logWarn(transaction, e.getMessage());
            }
        }
        
        return null;        
    }
    
    @Override
    public void terminate() {
        super.terminate();
        
        // Only the instance equal to mModel removes the listener; terminating other instances
        // leaves the registration in place.
        if (this == mModel && mCucName.getLiteralValue() != null) {
            CucPool.getInstance().removeOperationalEventListener(this);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // CucPoolOperationalEventListener
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onEvent(CucPoolOperationalEvent event, Set<String> cucs) {
        switch (event) {
        case AFTER_INIT:
            // After init a warning is logged when the literal name is absent from the set; after
            // remove, when it is present in it.
            if (!cucs.contains(mCucName.getLiteralValue())) {
                logWarn("CUC [" + mCucName.getLiteralValue() + "] not found");
            }
            break;
        case AFTER_REMOVE:
            if (cucs.contains(mCucName.getLiteralValue())) {
                logWarn("CUC [" + mCucName.getLiteralValue() + "] removed");
            }
            break;
        default:
            break;
        }
    }
}
