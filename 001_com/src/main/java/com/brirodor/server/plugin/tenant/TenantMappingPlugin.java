/*
 * Assigns each transaction a tenant through a TenantMapper built from the MultitenancyManager's
 * active multitenancy. The constructor registers as an event listener; AFTER_SET_ACTIVE rebuilds
 * the mapper's tables for the new multitenancy, other events are ignored. terminate removes the
 * listener only on the model instance.
 */
package com.brirodor.server.plugin.tenant;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.MultitenancyEvent;
import com.brirodor.server.multitenancy.MultitenancyEventListener;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

/**
 * map transaction to tenant
 */
public class TenantMappingPlugin extends AbstractPlugin<Void>
implements MultitenancyEventListener {
    private final TenantMapper mTenantMapper;

    public TenantMappingPlugin(PluginConfiguration config) throws ConfigurationException {
        super(config);

        mTenantMapper = new TenantMapper(MultitenancyManager.getInstance().getActiveMultitenancy());
        MultitenancyManager.getInstance().addEventListener(this);
    }

    @Override
    public Void onProcess(Transaction transaction) {
        Tenant tenant = mTenantMapper.map(transaction);
        // The tenant is always set, including the getTenant(0) fallback when nothing matches.
        transaction.setTenant(tenant);

        return null;
    }

    @Override
    public void terminate() {
        super.terminate();

        if (this == mModel) {
            MultitenancyManager.getInstance().removeEventListener(this);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // MultitenancyEventListener
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onEvent(MultitenancyEvent event, Multitenancy multitenancy)
    throws EventException {
        switch (event) {
        case AFTER_SET_ACTIVE:
            // Calls to map already running keep using the old snapshot; later calls see the new
            // tables.
            mTenantMapper.update(multitenancy);
            break;
        default:
            break;
        }
    }
}
