package com.brirodor.server.plugin.socket;

import com.elsatra.profile.Profile;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.base24iso.Base24IsoTransactionReader;
import com.brirodor.server.io.base24iso.Base24IsoTransactionWriter;
import com.brirodor.server.io.message.MessageLengthTransactionReader;
import com.brirodor.server.io.message.MessageLengthTransactionWriter;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;
import com.brirodor.shared.configuration.Resource;

import java.io.IOException;
import java.text.ParseException;

/**
 * Socket plug-in whose request writer and response reader are BASE24 ISO converters wrapped in the
 * MessageLength writer and reader. Both are configured from the InitializationFile.
 */
public class Base24IsoPlugin extends AbstractSocketPlugin {
    private static final String CFG_INI_FILE = "InitializationFile";
    private static final String CFG_REQUEST_MTI = "RequestMti";

    public Base24IsoPlugin(final PluginConfiguration configuration)
            throws ConfigurationException, InterruptedException {
        super(configuration);

        // Ensure that the Initialization file is a registered resource, so it can be monitored for changes, and the
        // plugin configuration updated if needed.
        registerResource(new FileResource(configuration.getTrimmedRequiredValue(CFG_INI_FILE)));
    }

    @Override
    protected TransactionWriter createTrxStreamWriter(final PluginConfiguration configuration)
            throws ConfigurationException {
        // set up the BASE24-converter
        Configuration config = getIniFileConfig(configuration);

        // deprecated parameter, the MTI should be configured in the initialization file instead
        String requestMti = configuration.getTrimmedValue(CFG_REQUEST_MTI);
        // The deprecated RequestMti is still passed on when set; if unset, null goes to the
        // writer. Only this warning marks the deprecation.
        if (requestMti != null) {
            logWarn(configuration.getParameter(CFG_REQUEST_MTI) + " is deprecated. Please configure this parameter " +
                    "in the " + CFG_INI_FILE + " instead");
        }

        TransactionWriter converter = new MessageLengthTransactionWriter(config,
                new Base24IsoTransactionWriter(config, requestMti, false));

        // Converter log messages carry the plug-in's own prefix.
        converter.setLogPrefix(mLogMsgPrefix);

        // Ensure that all registered resources are also directly registered with the plug-in, so they can be monitored
        // for changes, and the plugin configuration updated if needed.
        for (Resource resource : converter.getResources()) {
            // Resources used by the converter, besides the ini file itself, become plug-in
            // resources too, so a change to any of them is noticed.
            registerResource(resource);
        }

        return converter;
    }

    @Override
    protected TransactionReader createTrxStreamReader(final PluginConfiguration configuration)
            throws ConfigurationException {
        // set up the BASE24-converter
        Configuration config = getIniFileConfig(configuration);

        // Same RequestMti as the writer; the deprecation warning is logged only when the writer is
        // created.
        String mti = configuration.getTrimmedValue(CFG_REQUEST_MTI);

        TransactionReader converter = new MessageLengthTransactionReader(config,
                new Base24IsoTransactionReader(config, mti, false));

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
                            ""); //$NON-NLS-1$
        }
        catch (final IOException ex) {
            throw new ConfigurationException("invalid "
                    + configuration.getParameter(CFG_INI_FILE) + ": " //$NON-NLS-1$
                    + ex.getMessage());
        }
        catch (final ParseException ex) {
            throw new ConfigurationException("invalid "
                    + configuration.getParameter(CFG_INI_FILE) + ": " //$NON-NLS-1$
                    + ex.getMessage());
        }
    }
}
