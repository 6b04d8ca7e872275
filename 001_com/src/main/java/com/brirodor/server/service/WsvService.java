/*
 * Builds a socket-driven service by wrapping a chain of stream and transaction components in a
 * SocketService bound to the given port, kept in mInternalService. Unlike the file variant, the
 * chain has no file-handling stages and no FileName2Transaction.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.stream.ConfigHeaderStream;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.stream.WsvStream2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class WsvService extends AbstractShortcutService {

	/**
	 * Only the innermost Transaction2Project receives projectName. The port goes only to the
	 * SocketService.
	 */
	public WsvService(Configuration configuration, Double port, String projectName) throws ConfigurationException {
		super(configuration);
		mInternalService = new SocketService(
				configuration,
				port,
				new PrefixStream(
						configuration,
						new PostfixStream(
								configuration,
								new ConfigHeaderStream(
										configuration,
										new WsvStream2Transaction(
												configuration,
												new Transaction2Thread(
														configuration,
														new Transaction2Project(configuration, projectName)))))));
	}

	/**
	 * Builds the same chain without a project name. Keep its stage order identical to the other
	 * constructor's chain.
	 */
	public WsvService(Configuration configuration, Double port) throws ConfigurationException {
		super(configuration);
		mInternalService = new SocketService(
				configuration,
				port,
				new PrefixStream(
						configuration,
						new PostfixStream(
								configuration,
								new ConfigHeaderStream(
										configuration,
										new WsvStream2Transaction(
												configuration,
												new Transaction2Thread(configuration, new Transaction2Project(configuration)))))));
	}

}
