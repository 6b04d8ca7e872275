/*
 * Writes a new random UUID string into one variable on every transaction, replacing any earlier
 * value. The variable name is passed in directly or read from the "Variable" setting through
 * getTrimmedRequiredValue.
 */
package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.UUID;

public class UuidPlugin extends AbstractPlugin<Void> {
    private static final String CFG_VARIABLE = "Variable";

    private final String mVariable;

    public UuidPlugin(PluginConfiguration config, String variable) {
        super(config);

        mVariable = variable;
    }

    public UuidPlugin(PluginConfiguration config) throws ConfigurationException {
        super(config);

        mVariable = config.getTrimmedRequiredValue(CFG_VARIABLE);
    }

    @Override
    public Void onProcess(Transaction transaction) {
        // The text has the 36-character 8-4-4-4-12 hexadecimal form.
        transaction.set(mVariable, UUID.randomUUID().toString());

        return null;
    }
}
