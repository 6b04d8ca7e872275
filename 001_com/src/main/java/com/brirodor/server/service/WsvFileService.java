/*
 * Builds a file-driven service by nesting a fixed chain of components and storing the outermost, a
 * SemaphoreFileService, in the inherited mInternalService field. Each component is constructed
 * with the same configuration and the next component as its child, so the chain reads from the
 * outside in. The two constructors build identical chains. They differ only in whether a project
 * name reaches the innermost Transaction2Project.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.file.File2ArchiveDir;
import com.brirodor.server.service.component.file.File2BadDir;
import com.brirodor.server.service.component.file.File2Stream;
import com.brirodor.server.service.component.stream.ConfigHeaderStream;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.stream.WsvStream2Transaction;
import com.brirodor.server.service.component.transaction.FileName2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class WsvFileService extends AbstractShortcutService {

	/**
	 * The projectName is passed only to the innermost Transaction2Project. No other stage receives
	 * it.
	 */
	public WsvFileService(Configuration configuration, String projectName) throws ConfigurationException {
		super(configuration);
		// The nesting order fixes the processing order. The file stages wrap the stream stages,
		// which wrap the WSV conversion, FileName2Transaction and Transaction2Thread, ending at
		// Transaction2Project.
		mInternalService = new SemaphoreFileService(
				configuration,
				new File2BadDir(
						configuration,
						new File2ArchiveDir(
								configuration,
								new File2Stream(
										configuration,
										new PrefixStream(
												configuration,
												new PostfixStream(
														configuration,
														new ConfigHeaderStream(
																configuration,
																new WsvStream2Transaction(
																		configuration,
																		new FileName2Transaction(
																				configuration,
																				new Transaction2Thread(
																						configuration,
																						new Transaction2Project(configuration, projectName)))))))))));
	}

	/**
	 * Same chain as the other constructor, except that Transaction2Project gets only the
	 * configuration. Any stage added or reordered in one chain has to be mirrored here, or the two
	 * constructors stop building the same service.
	 */
	public WsvFileService(Configuration configuration) throws ConfigurationException {
		super(configuration);
		mInternalService = new SemaphoreFileService(
				configuration,
				new File2BadDir(
						configuration,
						new File2ArchiveDir(
								configuration,
								new File2Stream(
										configuration,
										new PrefixStream(
												configuration,
												new PostfixStream(
														configuration,
														new ConfigHeaderStream(
																configuration,
																new WsvStream2Transaction(
																		configuration,
																		new FileName2Transaction(
																				configuration,
																				new Transaction2Thread(
																						configuration,
																						new Transaction2Project(configuration)))))))))));
	}

}
