/*
 * Builds a file-driven XML service by nesting components, each constructor taking the next one
 * inward: File2BadDir, File2ArchiveDir, File2Stream, PrefixStream, PostfixStream,
 * XmlStream2Transaction, FileName2Transaction, Transaction2Thread and finally Transaction2Project,
 * all wrapped in a SemaphoreFileService. The result is stored in the inherited mInternalService.
 * The two constructors differ only in whether a project name reaches the innermost
 * Transaction2Project. Any ConfigurationException thrown while building the chain ends
 * construction.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.file.File2ArchiveDir;
import com.brirodor.server.service.component.file.File2BadDir;
import com.brirodor.server.service.component.file.File2Stream;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.stream.XmlStream2Transaction;
import com.brirodor.server.service.component.transaction.FileName2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class XmlFileService
  extends AbstractShortcutService
{
  public XmlFileService(final Configuration config, final String projectName) throws ConfigurationException
  {
    super(config);
    // The chain is built from the inside out, so the innermost component exists before the one
    // that wraps it.
    mInternalService = new SemaphoreFileService(config, new File2BadDir(config, new File2ArchiveDir(config, new File2Stream(config,
                                    new PrefixStream(config, new PostfixStream(config, new XmlStream2Transaction(config, new FileName2Transaction(config, new Transaction2Thread(config, new Transaction2Project(config, projectName))))))))));
  }

  public XmlFileService(final Configuration config) throws ConfigurationException
  {
    super(config);
    // Same chain as above, but Transaction2Project gets no project name.
    mInternalService = new SemaphoreFileService(config,
                                                new File2BadDir(config, new File2ArchiveDir(config, new File2Stream(config,
                                                                                new PrefixStream(config, new PostfixStream(config, new XmlStream2Transaction(config, new FileName2Transaction(config, new Transaction2Thread(config, new Transaction2Project(config))))))))));
  }
}
