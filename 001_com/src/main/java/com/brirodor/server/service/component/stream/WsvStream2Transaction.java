package com.brirodor.server.service.component.stream;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.core.AbstractComponentShortcut;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.server.service.component.record.Record2Transaction;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Shortcut for {@link WsvStream2Record} + {@link Record2Transaction}.
 */
public class WsvStream2Transaction extends AbstractComponentShortcut<ComponentStream, Transaction>
{
	/**
	 * Constructor.
	 * 
	 * @param  parameter
	 * 				component parameter
	 * @param  child
	 * 				child component
	 * @throws ConfigurationException
	 *			 if the parameter is wrong
	 */
	public WsvStream2Transaction (final Configuration parameter, final Component<Transaction, ?, ?> child)
			throws ConfigurationException 
	{
		// Records flow from the stream through WsvStream2Record and Record2Transaction to the
		// child. The same parameter configures both stages, so their settings share one
		// configuration.
		super (parameter, new WsvStream2Record(parameter, new Record2Transaction(parameter, child)));
	}
}
