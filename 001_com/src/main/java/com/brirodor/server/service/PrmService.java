/*
 * Builds a socket-driven service: SocketService with the given timeout feeds a prefix and postfix
 * stream chain into PrmStream2Transaction. This gets pProjectName, and its transactions go on
 * through Transaction2Thread to Transaction2Project, which gets only the configuration.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.stream.PrmStream2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class PrmService extends AbstractShortcutService {

	public PrmService(Configuration pCfg, Double pTimeout, String pProjectName) throws ConfigurationException {
		super(pCfg);
		mInternalService = new SocketService(pCfg, pTimeout,
				new PrefixStream(pCfg,
						new PostfixStream(pCfg,
								new PrmStream2Transaction(pCfg, pProjectName,
										new Transaction2Thread(pCfg,
												new Transaction2Project(pCfg))))));
	}

}
