package com.brirodor.server.plugin.debug;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.PlaceholderUtils;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessageDescription;
import com.brirodor.server.logging.LogModule;
import com.brirodor.server.logging.StandardLogModule;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.SimpleFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class LogPlugin is a plugin that prints custom log messages.<br>
 * The log code consists of 3 upper case characters followed by 4 digits. Standard log modules other than DBG are
 * not accepted.<br>
 * Placeholders in the message are replaced with the values of the named parameters. The parameter names "Project"
 * and "Name" are replaced with the server's project name and the name of this plugin.<br>
 */
public class LogPlugin extends AbstractPlugin<Void> {
    
    // -------------------------------------------------------------------------------------- constants

    /** Configuration keyword<br>{@value}<br>The keyword is used for configuring an atomic logging code like "DBG2100". */
    private static final String CFG_CODE = "Code";
    
    /** Configuration keyword<br>{@value}<br>The keyword is used for configuring a log level (F, E, W, I, D). */
    private static final String CFG_LEVEL = "Level";
    
    /** Configuration keyword<br>{@value}<br>The keyword is used for specifying a log message. */
    private static final String CFG_MESSAGE = "Message";

    /** Default configuration value. */
    private static final String DEF_CODE = "DBG2100";
    
    /** Default configuration value. */
    private static final String DEF_LEVEL = "D";

    /** The length of a log code including the module name. */
    private static final int LOGCODE_LEN = 3 + 4;

    // ------------------------------------------------------------------------------------- private variables

    /** The LogCode that was configured during the initialization phase. */
    private final CustomizedLogCode mLogCode;
    
    /** Parameters that are passed to the logger. */
    private final Parameter[] mParameters;
    
    /** The number of parameters. */
    private final int mParamCount;
    
    /** Values that are passed to the logger. */
    private Object[] mValues;

    // ----------------------------------------------------------------------- constructors and initialization

	/**
	 * Instantiates a new log plugin.
	 * @param configuration Plugin configuration.
	 * @throws ConfigurationException if the configuration data is not logical
	 */
    public LogPlugin(final PluginConfiguration configuration) throws ConfigurationException {
    	super(configuration);
    	
    	/* F L O W ****************************************************************************************************
         * 
         * 1. Validate the code that was provided in the configuration. The code always has to be 7 characters long.
         * 2. Try to determine the log module that is specified by the first 3 characters of the code.
         * 3. Try to determine the message number that is specified by the last 4 characters of the code.
         * 4. Load the log level from the configuration.
         * 5. Get the message format string from the configuration and validate it.
         * 6. Parse the placeholders of the message format into parameter names. "Project" and "Name" are replaced
         *    with the server's project name and this plugin's name.
         * 7. Create a CustomizedLogCode object, as this plugin does not support predefined log messages.
         * 8. Create an array that holds the parameters that are passed to the logger. Convert the parameter names
         *    from String to Parameter instances.
         * -------------------------------------------------------------------------------------------------------- */

        // preconditions #1
    	final String code = configuration.getTrimmedValue(CFG_CODE, DEF_CODE);
    	
    	// The length is checked first so the two loops below can read positions 0 to 6 safely;
    	// "DBG2100" passes, "DBG21" fails here.
    	if (code.length() != LOGCODE_LEN) {
    		throw new ConfigurationException("invalid " + configuration.getParameter(CFG_CODE) + ": " + code
                    + ": must be " + LOGCODE_LEN + " character long");
    	}

    	// Plain char comparison accepts only ASCII A to Z, so lower case, digits and non-ASCII
    	// letters are all rejected.
    	for (int i = 0; i < 3; ++i) {
    		if ((code.charAt(i) < 'A') || (code.charAt(i) > 'Z')) {
    			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_CODE) + ": " + code
                        + ": the " + 3 + " first characters must be upper case characters");
    		}
    	}

    	// Only ASCII digits pass, so Integer.parseInt below cannot fail and the message number
    	// stays within 0 to 9999.
    	for (int i = 3; i < LOGCODE_LEN; ++i) {
    		if ((code.charAt(i) < '0') || (code.charAt(i) > '9')) {
    			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_CODE) + ": " + code
                        + ": the " + (LOGCODE_LEN - 3) + " last characters must be digits");
    		}
    	}
    	
    	// preconditions #2
    	LogModule module;
    	final String moduleName = code.substring(0, 3);
    	
    	// DBG is the only standard module accepted, and the existing enum constant is used rather
    	// than a custom wrapper.
    	if (moduleName.equals(StandardLogModule.DBG.getName())) {
    		module = StandardLogModule.DBG;
    		
    	} else {
    		// Every other standard module name is rejected; the names in the error text are
    		// written out literally and do not come from StandardLogModule.values().
    		for (StandardLogModule thisModule : StandardLogModule.values()) {
    			if (moduleName.equals(thisModule.getName())) {
    	    		throw new ConfigurationException("invalid " + configuration.getParameter(CFG_CODE) + ": " + code 
    	    				+ ": standard log modules (SYS,SRV,USR,ATR,STA) are not accepted");
    			}
    		}
    		
    		// Any other three-letter name becomes a new custom module, so "ABC0001" logs under
    		// module "ABC".
    		module = new CustomizedLogModule(moduleName);
    	}
        
    	// preconditions #3
    	final int msgNr = Integer.parseInt(code.substring(3));
    	
    	// preconditions #4
    	final LogLevel level = LogLevel.get(configuration.getTrimmedValue(CFG_LEVEL, DEF_LEVEL));
    	
    	// An unrecognised level string surfaces as UNDEF and is rejected here instead of being
    	// logged at an undefined level.
    	if (level == LogLevel.UNDEF) {
    		throw new ConfigurationException("invalid " + configuration.getParameter(CFG_LEVEL) + ": " + configuration.getTrimmedValue(CFG_LEVEL, DEF_LEVEL) + ". Valid values are F, E, W, I, D");
    	}
    	
        // preconditions #5
    	final String messageFormat = configuration.getTrimmedRequiredUnescapeUnicodeValue(CFG_MESSAGE);

        // Specifiers typed into the message are refused so that the only "%s" specifiers are the
        // ones generated from placeholders below; otherwise user text would consume values meant
        // for parameters.
        if (SimpleFormatter.containsSpecifiers(messageFormat)) {
        	throw new ConfigurationException("invalid " + configuration.getParameter(CFG_MESSAGE) + ": special character combinations (\"%s\"...) are not accepted");
        }
        
        // preconditions #6
        List<String> params = new ArrayList<>();
        SimpleFormatter formatter;
        
        try {
        	// Placeholder names are collected into params in order of appearance and replaced by
        	// "%s", so the i-th specifier is filled from the i-th parameter.
        	formatter = SimpleFormatter.valueOf(PlaceholderUtils.parseForPlaceholders(messageFormat, params, "%s"));
        } catch (IllegalArgumentException e) {
        	// Placeholder parse errors are reported as configuration errors, so a malformed
        	// message stops plugin construction.
        	throw new ConfigurationException("invalid " + configuration.getParameter(CFG_MESSAGE) + ": " + e.getMessage());
        }
        
        mLogCode = new CustomizedLogCode(level, module, msgNr, formatter);

        mParamCount = params.size();
        mParameters = new Parameter[mParamCount];
        
        for (int i = 0; i < mParamCount; ++i) {
        	String param = params.get(i);
        	// "Project" and "Name" are turned into quoted literals, so their Parameter yields
        	// fixed text instead of reading a transaction variable of that name.
        	if (param.equals("Project")) {
        		param = "\"" + getServerProject() + "\""; // set the server's project name
        	} else if (param.equals("Name")) {
        		param = "\"" + getName() + "\""; // set this plugin's name
        	}
        	
        	mParameters[i] = new Parameter(param);
        }
        
        // The value array is allocated once and refilled on each call instead of per transaction;
        // copy() gives each copy its own array.
        mValues = new Object[mParamCount];
    }

    // ---------------------------------------------------------------------------------- methods

    /**
     * Prints a message to the log.
     * @param transaction The current transaction.
     * @throws CheckedPluginException Thrown in case of an erroneous transaction message.
     * @throws InterruptedException Thrown in case the thread is interrupted.
     */
    @Override
    public Void onProcess(final Transaction transaction) throws CheckedPluginException, InterruptedException {
        // get values for placeholders
    	for (int i = 0; i < mParamCount; ++i) {
    		// A missing variable is passed as "" rather than null.
    		mValues[i] = mParameters[i].getValue(transaction, "");
    	}
        
    	// print message as customized log description
    	this.getLogger().log(mLogCode, mValues);

        return null;
    }

	@Override
	public LogPlugin copy() throws CheckedPluginException, InterruptedException {
		LogPlugin plugin = (LogPlugin) super.copy();
		// The copy gets a fresh buffer so that filling mValues in one instance never writes into
		// the array of another.
		plugin.mValues = new Object[mParamCount];
		
		return plugin;
	}
    
    // ------------------------------------------------------------------- enums, inner classes, interfaces

    /**
     * The Class CustomizedLogModule is a self-defined log module.
     */
	private static class CustomizedLogModule implements LogModule {

		private static final long serialVersionUID = 1L;

		private final String mName;

		private CustomizedLogModule(String name) {
			this.mName = name;
		}
		
		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getDescription() {
			// Custom modules have no description.
			return "";
		}
    }
    
    /**
     * The Class CustomizedLogCode represents a user-defined log code, provided within the plugin's configuration.
     */
    private static class CustomizedLogCode implements LogMessageDescription {

		private final LogLevel mLogLevel;
		private final LogModule mLogModule;
		private final int mMsgNr;
		private final SimpleFormatter mMsgFormatter;

		private CustomizedLogCode(LogLevel logLevel, LogModule logModule, int msgNr, SimpleFormatter msgFormatter) {
			mLogLevel = logLevel;
			mLogModule = logModule;
			mMsgNr = msgNr;
			mMsgFormatter = msgFormatter;
		}

		@Override
		public LogLevel getLogLevel() {
			return mLogLevel;
		}

		@Override
		public LogModule getLogModule() {
			return mLogModule;
		}

		@Override
		public int getMsgNr() {
			return mMsgNr;
		}

		@Override
		public SimpleFormatter getMsgFormatter() {
			return mMsgFormatter;
		}
    }
}
