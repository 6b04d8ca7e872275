/*
 * Builds a file-driven service by nesting components, each passed as the last constructor argument
 * of the one around it, and stores the outermost one, a SemaphoreFileService, as the inherited
 * internal service. The same configuration object reaches every component, while the consumer
 * string reaches only Base24IsoStream2Transaction.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.file.File2ArchiveDir;
import com.brirodor.server.service.component.file.File2BadDir;
import com.brirodor.server.service.component.file.File2Stream;
import com.brirodor.server.service.component.stream.Base24IsoStream2Transaction;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.transaction.FileName2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class Base24IsoFileService extends AbstractShortcutService {
	
	public Base24IsoFileService(Configuration config, String consumer) throws ConfigurationException {
		super(config);
		// Java evaluates constructor arguments first, so the innermost Transaction2Project is
		// built before anything that wraps it. A ConfigurationException from any of these
		// constructors leaves mInternalService unassigned and propagates to the caller.
		mInternalService = new SemaphoreFileService(
								config,
								new File2BadDir(
									config,
									new File2ArchiveDir(
										config,
										new File2Stream(
											config,
											new PrefixStream(
												config,
												new PostfixStream(
													config,
													new Base24IsoStream2Transaction(
														config,
														consumer,
														new FileName2Transaction(
															config,
															new Transaction2Thread(
																config,
																new Transaction2Project(config)	
															)
														)
													)
												)
											)
										)
									)
								)
							);
	}

}
