/*
 * Builds a report receiver from its configuration section; the shown mail and remote factories
 * ignore the message prefix.
 */
package com.brirodor.server.logging.reporter;

import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public interface ReportReceiverFactory
{

    AbstractReportReceiver newInstance(final Configuration config, final String messagePrefix)
            throws ConfigurationException;

}
