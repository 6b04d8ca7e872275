/*
 * Supplies S2S stream converters to the socket plugin base. Only the writer is configurable,
 * through VariableCacheSize; the reader takes no settings. Both get the plugin's log prefix so
 * their messages carry the same tag.
 */
package com.brirodor.server.plugin.socket;

import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.s2s.S2STransactionReader;
import com.brirodor.server.io.s2s.S2STransactionWriter;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

public class S2SPlugin extends AbstractSocketPlugin {
    private static final String CFG_VARIABLE_CACHE_SIZE = "VariableCacheSize";

    public S2SPlugin(final PluginConfiguration configuration)
            throws ConfigurationException, InterruptedException {
        super(configuration);
    }

    @Override
    protected TransactionWriter createTrxStreamWriter(final PluginConfiguration configuration)
            throws ConfigurationException {
        // Defaults to 1000 when VariableCacheSize is absent; zero or a negative value, e.g. -5, is
        // rejected below with a ConfigurationException.
        final long cacheSize = configuration.getValue(CFG_VARIABLE_CACHE_SIZE, 1000L);
        if (cacheSize <= 0) {
            throw new ConfigurationException("invalid " //$NON-NLS-1$
                    + configuration.getParameter(CFG_VARIABLE_CACHE_SIZE) + " : must be greater than 0"); //$NON-NLS-1$
        }
        TransactionWriter converter = new S2STransactionWriter(cacheSize);
        converter.setLogPrefix(mLogMsgPrefix);
        return converter;
    }

    @Override
    protected TransactionReader createTrxStreamReader(final PluginConfiguration configuration)
            throws ConfigurationException {
        // The configuration parameter is unused because the reader has no options.
        TransactionReader converter = new S2STransactionReader();
        converter.setLogPrefix(mLogMsgPrefix);
        return converter;
    }

}
