package com.brirodor.server.plugin.socket;

import com.elsatra.profile.Profile;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.message.MessageLengthTransactionReader;
import com.brirodor.server.io.message.MessageLengthTransactionWriter;
import com.brirodor.server.io.prm.PrmTransactionReader;
import com.brirodor.server.io.prm.PrmTransactionWriter;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;
import com.brirodor.shared.configuration.Resource;

import java.io.IOException;
import java.text.ParseException;

/**
 * Socket plug-in whose request writer and response reader are PRM converters wrapped in the
 * MessageLength writer and reader. Both are configured from the InitializationFile.
 */
public class PrmPlugin extends AbstractSocketPlugin {
    private static final String CFG_INI_FILE = "InitializationFile";

    public PrmPlugin(final PluginConfiguration configuration)
            throws ConfigurationException, InterruptedException {
        // The ini file is registered even though the converters below register their own
        // resources. Without this, a change to the file itself would go unnoticed.
        super(configuration);

        // Ensure that the Initialization file is a registered resource, so it can be monitored for changes, and the
        // plugin configuration updated if needed
        registerResource(new FileResource(configuration.getTrimmedRequiredValue(CFG_INI_FILE)));
    }

    @Override
    protected TransactionWriter createTrxStreamWriter(final PluginConfiguration configuration)
            throws ConfigurationException {
        // set up the PRM converter
        Configuration config = getIniFileConfig(configuration);
        TransactionWriter converter = new MessageLengthTransactionWriter(config,
                new PrmTransactionWriter(config, false));

        // Converter log messages carry the plug-in's own prefix.
        converter.setLogPrefix(mLogMsgPrefix);

        // Ensure that all registered resources are also directly registered with the plug-in, so they can be monitored
        // for changes, and the plugin configuration updated if needed.
        for (Resource resource : converter.getResources()) {
            // Resources used by the converter become plug-in resources too, so a change to any of
            // them is noticed.
            registerResource(resource);
        }

        return converter;
    }

    @Override
    protected TransactionReader createTrxStreamReader(final PluginConfiguration configuration)
            throws ConfigurationException {
        // set up the PRM converter
        Configuration config = getIniFileConfig(configuration);
        TransactionReader converter = new MessageLengthTransactionReader(config,
                new PrmTransactionReader(config, false));

        // Converter log messages carry the plug-in's own prefix.
        converter.setLogPrefix(mLogMsgPrefix);

        // Ensure that all registered resources are also directly registered with the plug-in, so they can be monitored
        // for changes, and the plugin configuration updated if needed.
        for (Resource resource : converter.getResources()) {
            registerResource(resource);
        }

        return converter;
    }

    /**
     * Called separately for writer and reader, so each parses the ini file and gets its own
     * Configuration. IOException and ParseException both end up as one configuration error that
     * names InitializationFile.
     */
    private static Configuration getIniFileConfig(final PluginConfiguration configuration)
            throws ConfigurationException {
        try {
            return Configuration
                    .valueOf(configuration.getName(), new Profile(configuration
                                    .getTrimmedRequiredValue(CFG_INI_FILE)),
                            "");
        }
        catch (final IOException ex) {
            throw new ConfigurationException("invalid "
                    + configuration.getParameter(CFG_INI_FILE) + ": "
                    + ex.getMessage());
        }
        catch (final ParseException ex) {
            throw new ConfigurationException("invalid "
                    + configuration.getParameter(CFG_INI_FILE) + ": "
                    + ex.getMessage());
        }
    }
}
