/*
 * Pauses the current thread for a configured number of milliseconds, taken either from a literal
 * checked at construction or from a value resolved from the transaction at run time.
 */
package com.brirodor.server.plugin.workflow;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

public class SleepPlugin extends AbstractPlugin<Void> {

	private final Parameter mSleepTime;

	
	
	public SleepPlugin(PluginConfiguration configuration, Object sleepTime) throws ConfigurationException {
		super(configuration);
		
		mSleepTime = new Parameter(sleepTime);
		
		Object literal = mSleepTime.getLiteralValue();
		if (literal != null) {
			// A literal must be a whole, non-negative number: 1.5 fails because longValue 1
			// differs from 1.5, and -3 fails the sign check.
			if (!(literal instanceof Number) || ((Number)literal).longValue() != ((Number)literal).doubleValue() || ((Number)literal).longValue() < 0) {
				throw new ConfigurationException("invalid sleep time: " + mSleepTime);
			}
		}
	}

	
	
	@Override
	public Void onProcess(Transaction transaction) throws CheckedPluginException, InterruptedException {
		try {
			// A missing value yields 0, and with any value of 0 or less no sleep happens.
			long sleeptime = getLongValue(mSleepTime, transaction, 0);
			if (sleeptime > 0) {
				Thread.sleep(sleeptime);
			}
		} catch (NumberFormatException e) {
			handleError(transaction, "invalid " + mSleepTime.getVariableName() + ": " + e.getMessage());
		}
		return null;
	}

	
	
	/**
	 * Numbers are truncated by longValue, while other objects are parsed from their string form.
	 */
	private long getLongValue(Parameter param, Transaction transaction, long defaultValue) throws NumberFormatException {
		Object value = param.getValue(transaction);
		if (value == null) {
			return defaultValue;
		} else if (value instanceof Number) {
			return ((Number)value).longValue();
		} else {
			return Long.parseLong(value.toString());
		}
	}
}
