package com.brirodor.sample.plugin;

import com.brirodor.server.api.Logger;
import com.brirodor.server.api.Transaction;
import com.brirodor.server.api.plugin.Plugin;
import com.brirodor.server.api.plugin.PluginConfiguration;
import com.brirodor.server.api.plugin.PluginInitializationException;
import com.brirodor.server.api.plugin.PluginInlineParameter;
import com.brirodor.server.api.plugin.PluginProcessException;

/**
 * Customer code for the CustomPlugin test, outside com.brirodor.server as the sandbox requires:
 * writes the key Prefix plus the first inline parameter's value into the second one's variable.
 */
public class SampleCustomPlugin implements Plugin {

    /** The system property that counts the terminated instances. */
    public static final String TERMINATED = "SampleCustomPlugin.terminated";

    private String mPrefix;
    private PluginInlineParameter[] mParams;

    @Override
    public void initialize(Logger logger, PluginConfiguration configuration, PluginInlineParameter... parameters)
        throws PluginInitializationException {
        if (parameters.length != 2) {
            throw new PluginInitializationException("two inline parameters expected");
        }
        mPrefix = configuration.getValue("Prefix");
        mParams = parameters;
    }

    @Override
    public void process(Transaction context) throws PluginProcessException {
        String value = mParams[0].getValue(context);
        if (value == null) {
            throw new PluginProcessException("no value for " + mParams[0].getName());
        }
        context.set(mParams[1].getName(), mPrefix + value);
    }

    @Override
    public void terminate() {
        // counted in a system property, which the sandbox's class loader shares with the test
        System.setProperty(TERMINATED, String.valueOf(Integer.getInteger(TERMINATED, 0) + 1));
    }
}
