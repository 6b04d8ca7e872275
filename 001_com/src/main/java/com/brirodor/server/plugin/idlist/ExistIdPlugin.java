/*
 * Answers, per transaction, whether the string value of one configured variable is present in a
 * named id-list provider fetched from the provider pool at construction. The Boolean comes
 * straight from the provider. An absent variable yields false without touching the list, and only
 * a found variable is marked consumed.
 */
package com.brirodor.server.plugin.idlist;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.idlist.IdListProvider;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Checks if the value of a variable exists in an {@link IdListProvider}.
 * 
 */
public class ExistIdPlugin extends AbstractPlugin<Boolean> {

    private final IdListProvider mIdListProvider;
    private final String mIdVariableName;

    public ExistIdPlugin(PluginConfiguration cfg, String idListProviderName, String idVariableName) throws ConfigurationException {
        super(cfg);

        try {
            // A lookup failure becomes a ConfigurationException, so construction fails on an
            // unknown provider name.
            mIdListProvider = ProviderPool.get(idListProviderName, IdListProvider.class);
        } catch (ProviderException exc) {
            throw new ConfigurationException(exc.getMessage());
        }

        mIdVariableName = idVariableName;
    }

    @Override
    public Boolean onProcess(Transaction trx) throws CheckedPluginException {

        String id = trx.getValueAsString(mIdVariableName);
        // Unlike AddIdPlugin, a missing variable is not treated as an error here; it simply counts
        // as not present.
        if (id != null) {
            trx.setConsumed(mIdVariableName);
            return mIdListProvider.existId(id);
        } else
            return Boolean.FALSE;
    }

}
