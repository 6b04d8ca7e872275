/*
 * Builds a port-driven variant of the Base24 ISO chain as a SocketService around prefix, postfix
 * and Base24 ISO stream components, without the file and file-name stages, and keeps it as the
 * inherited internal service.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.stream.Base24IsoStream2Transaction;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class Base24IsoService extends AbstractShortcutService {
	
	public Base24IsoService(Configuration config, Double port, String consumer) throws ConfigurationException {
		super(config);
		// The port is passed on unchanged as a Double, and the consumer string goes only to
		// Base24IsoStream2Transaction, which wraps the thread and project stages.
		mInternalService = new SocketService(
								config,
								port,
								new PrefixStream(
									config,
									new PostfixStream(
										config,
										new Base24IsoStream2Transaction(
											config,
											consumer,
											new Transaction2Thread(
												config,
												new Transaction2Project(config)													
											)
										)
									)
								)
							);
	}

}
