package com.brirodor.server.plugin.debug;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class DebugPlugin is used for debugging transactions.
 */
public class DebugPlugin extends AbstractPlugin<Void> {
    
    // ------------------------------------------------------------------------------------- private variables

    /** The name of the debug plugin. */
    private final String mName;

    /** An atomic counter. Used for naming the debug plugin. */
    private static final AtomicInteger COUNT = new AtomicInteger(0);

    // ----------------------------------------------------------------------- constructors and initialization

    /**
     * Instantiates a new debug plugin.
     * @param configuration Plugin configuration
     * @param name Name of the debug plugin.
     */
    public DebugPlugin(final PluginConfiguration configuration, final String name) {
    	super(configuration);
        mName = name;
    }

    /**
     * Instantiates a new debug plugin.
     * @param configuration Plugin configuration
     * @param number Number used as the name of the debug plugin.
     */
    public DebugPlugin(final PluginConfiguration configuration, final Double number) {
    	// intValue truncates toward zero, so 3.9 names the plugin "3" and -2.5 names it "-2".
    	super(configuration);
        // The number is interpreted as an integer and printed as a string.
        mName = Integer.toString(number.intValue());
    }

    /**
     * Instantiates a new debug plugin with a generated name.
     * @param configuration Plugin configuration
     */
    public DebugPlugin(final PluginConfiguration configuration) {
    	super(configuration);
    	// COUNT is static and shared by all instances, and addAndGet returns the incremented
    	// value, so generated names run "#1", "#2" and so on without repeats.
    	mName = "#" + COUNT.addAndGet(1);
    }
    
    // ---------------------------------------------------------------------------------- methods

    @Override
    public Void onProcess(Transaction transaction) {
        // The dump is only built when debug logging is on, so transactions cost no string work
        // otherwise.
        if (isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            sb.append(mName).append(" | ##################################################################");
            // Keys are copied into a TreeSet so that every dump lists variables in sorted order,
            // which keeps dumps comparable between transactions.
            for (String key : new TreeSet<>(transaction.getValues().keySet())) {
                sb.append("\n").append(mName).append(" | ").append(key).append(" = '").append(transaction.getValue(key)).append("'");
            }
            sb.append("\n").append(mName).append(" | ##################################################################");
            logDebug(sb.toString());
        }

        return null;
    }
}
