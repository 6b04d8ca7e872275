package com.brirodor.server.plugin.debug;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.SimpleFormatter;

/**
 * The Class PrintPlugin prints a formatted message in the log level DEBUG. The values of the given parameters are
 * inserted into the format string. A format string surrounded by quotation marks is used without them.
 */
public class PrintPlugin extends AbstractPlugin<String> {

    // ------------------------------------------------------------------------------------- private variables

    /** The formatter for the printed message. */
    private final SimpleFormatter mFormatter;
    
    /** Parameters. */
    private final Parameter[] mParams;

    // ----------------------------------------------------------------------- constructors and initialization

	/**
	 * Instantiates a new print plugin.
	 * @param configuration Plugin configuration
	 * @param format The format of the string being printed
	 * @param var Variables being assigned to the format string
	 * @throws ConfigurationException in case of wrong formatting
	 */
	public PrintPlugin(final PluginConfiguration configuration, final String format, final Object... var) throws ConfigurationException {
		super(configuration);
		
    	final int varN = var.length;
    	mParams = new Parameter[varN];
    	
    	for (int i = 0; i < varN; i++) {
    		mParams[i] = new Parameter(var[i]);
    	}

    	String formatString;

    	// Only one outer pair of quotes is removed: "\"a %s\"" becomes "a %s", and quotes inside
    	// the text stay.
    	if (format.startsWith("\"") && format.endsWith("\"")) {
       		// quoted - remove quotation marks from the format string
    		formatString = format.substring(1, format.length() - 1);
    	} else {
    		// use this format string
    		formatString = format;
    	}

    	// A trial format with all-null arguments makes formats that SimpleFormatter rejects fail
    	// at configuration time rather than on the first transaction.
    	try {
    		mFormatter = SimpleFormatter.valueOf(formatString);
    		// do an initial format for testing
    		mFormatter.format(new Object[varN]);
    	} catch (IllegalArgumentException e) {
    		throw new ConfigurationException("invalid format '" + formatString + "': " + e.getMessage());
		}
	}

    // ---------------------------------------------------------------------------------- methods
  

	@Override
	public String onProcess(Transaction transaction) {
    	// Null is returned when debug logging is off; otherwise the formatted message is both
    	// logged and returned.
    	String ret = null;
    	
        if (isDebugEnabled()) {
        	final int varN = mParams.length; 
       	 	Object[] var = new Object[varN];

        	for (int i = 0; i < varN; i++) {
        		// Unlike LogPlugin, no default is given here, so a missing variable is passed
        		// exactly as getValue returns it.
        		var[i] = mParams[i].getValue(transaction);
        	}
        	
        	ret = mFormatter.format(var);
        	logDebug(ret);
    	}
    	
        return ret;
	}
}
