/*
 * Trims leading and trailing whitespace of String attributes in the inherited variable list,
 * writing the result back under the same name; non-String and missing values are left untouched.
 */
package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableListPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * trim strings
 */
public class TrimPlugin extends AbstractVariableListPlugin {
    private static final String CFG_DROP_IF_EMPTY = "DropIfEmpty";

    private final boolean mDropIfEmpty;

    public TrimPlugin(PluginConfiguration config, String... variables) throws ConfigurationException {
        super(config, variables);

        mDropIfEmpty = config.getValue(CFG_DROP_IF_EMPTY, false);
    }

    @Override
    protected void onProcess(Transaction transaction, String variable) {
        Object value = transaction.getValue(variable);
        if (value instanceof String) {
            String s = ((String)value).trim();
            // With DropIfEmpty (default false), "   " trims to "" and the variable is removed;
            // otherwise "" is stored.
            if (mDropIfEmpty && s.length() == 0) {
                transaction.removeVariable(variable);
            } else {
                transaction.set(variable, s);
            }
        }
    }
}
