/*
 * Builds a socket-driven XML service as a SocketService over the chain PrefixStream,
 * PostfixStream, XmlStream2Transaction, Transaction2Thread and Transaction2Project. The result is
 * stored in the inherited mInternalService. Unlike the file service, this chain has no
 * file-handling or file-name stages. The accept timeout is passed on unchanged to SocketService.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.stream.XmlStream2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class XmlService extends AbstractShortcutService
{
  public XmlService(final Configuration config, final Double acceptTimeout, final String projectName) throws ConfigurationException
  {
    super(config);

    // The project name goes only to the innermost Transaction2Project.
    mInternalService = new SocketService(config, acceptTimeout, new PrefixStream(config, new PostfixStream(config, new XmlStream2Transaction(config, new Transaction2Thread(config, new Transaction2Project(config, projectName)))) ));
  }

  public XmlService(final Configuration config, final Double acceptTimeout) throws ConfigurationException
  {
    super(config);

    // Same chain as above, without a project name.
    mInternalService = new SocketService(config, acceptTimeout, new PrefixStream(config, new PostfixStream(config, new XmlStream2Transaction(config, new Transaction2Thread(config, new Transaction2Project(config)))) ));
  }


}
