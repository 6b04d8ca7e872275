/*
 * Looks up a named id-list provider from the provider pool once at construction, then on each
 * transaction reads one configured variable and adds its string form to that list. A null variable
 * value or an IdListException from the list goes to handleError instead of being thrown from here.
 * The variable is marked consumed before the add is attempted, so it stays consumed even when the
 * add fails.
 */
package com.brirodor.server.plugin.idlist;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.idlist.IdListException;
import com.brirodor.server.provider.idlist.IdListProvider;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Adds the value of a variable as id to an {@link IdListProvider}.
 * 
 */
public class AddIdPlugin extends AbstractPlugin<Void> {

    private final IdListProvider mIdListProvider;
    private final String mIdVariableName;

    public AddIdPlugin(PluginConfiguration cfg, String idListProviderName, String idVariableName) throws ConfigurationException {
        super(cfg);

        try {
            // A failed lookup is rethrown as ConfigurationException carrying only its message, so
            // a bad provider name stops the plugin from being constructed.
            mIdListProvider = ProviderPool.get(idListProviderName, IdListProvider.class);
        } catch (ProviderException exc) {
            throw new ConfigurationException(exc.getMessage());
        }

        mIdVariableName = idVariableName;
    }

    @Override
    public Void onProcess(Transaction trx) throws CheckedPluginException,
            InterruptedException {

        try {
            Object value = trx.getValue(mIdVariableName);
            // A null value is reported as "not found"; any other value is stored through toString,
            // so non-string values are accepted.
            if (value != null) {
                trx.setConsumed(mIdVariableName);
                mIdListProvider.addId(value.toString());
            } else
                handleError(trx, "variable " + mIdVariableName
                        + " not found");
        } catch (IdListException exc) {
            handleError(trx, exc.getMessage());
        }

        return null;
    }

}
