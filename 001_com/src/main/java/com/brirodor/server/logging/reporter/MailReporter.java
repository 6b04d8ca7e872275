/*
 * Sends each accepted log message as one email through the shared MailServer instance. The
 * constructor only reads the From, To and Subject settings; the checks live in init, which runs
 * only when the receiver is enabled. reportMessage skips some messages, joins all text lines of a
 * message into a single body through the base mask, and prints a send failure to standard error
 * instead of throwing.
 */
package com.brirodor.server.logging.reporter;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.server.mail.MailServer;
import com.brirodor.server.mail.MailServerException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Date;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailReporter
    extends AbstractReportReceiver
{

    private static final String KEY_FROM = "From";
    private static final String KEY_TO = "To";
    private static final String KEY_SUBJECT = "Subject";

    private static final String DEF_SUBJECT = "RSS Log";

    private final MailServer mMailer;
    private final String mFrom, mTo, mSubject;

    public final static ReportReceiverFactory FACTORY = new ReportReceiverFactory () {
        @Override
        public MailReporter newInstance(final Configuration config,
                                        final String prefix)
            throws ConfigurationException
        {
            // The message prefix is ignored; mail bodies carry only the generated lines.
            return new MailReporter(config);
        }
    };

    private MailReporter(final Configuration config)
            throws ConfigurationException
    {
        super(config);

        mMailer = MailServer.getInstance();

        mFrom = config.getTrimmedValue(KEY_FROM);
        mTo = config.getTrimmedValue(KEY_TO);
        // Subject falls back to DEF_SUBJECT, while From and To stay null when absent and are
        // rejected only by init.
        mSubject = config.getTrimmedValue(KEY_SUBJECT, DEF_SUBJECT);

        if(mEnable)
            init();
    }

    @Override
    protected void reportMessage(final LogMessage lm, final Date receiptTime)
    {
        // Messages whose ident starts with SRV007, and all TRACE-level messages, are never mailed.
        if(lm.getMsgIdent().startsWith("SRV007") || lm.getLogLevel() == LogLevel.TRACE)
            return;

        final String[] toReport = SysTool.getLines(lm.getText());
        if(toReport == null)
            return;

        // The array overload of generate turns every line into one body, so a multi-line message
        // produces a single mail.
        final String toSend =
            generate(mMask, lm.getMsgIdent(), lm.getServerId(),
                     lm.getLogLevel().toString(), receiptTime, toReport);

        try
        {
            mMailer.send(mFrom, mTo, null, null, mSubject, toSend, null, null);
        }
        catch (MailServerException e)
        {
            // Failures are written to standard error, tagged with the section name, rather than
            // passed back to the logger.
            System.err.println("[" + mSection + "] " + e.getMessage());
        }
    }

    @Override
    public void init()
        throws ConfigurationException
    {
        // A null MailServer instance counts as a configuration error, because send could not be
        // called on it.
        if(mMailer == null)
            throw new ConfigurationException("invalid [MailServer]");

        if(mFrom == null)
            throw new ConfigurationException("missing mandatory " + mConfig.getParameter(KEY_FROM));
        if(mTo == null)
            throw new ConfigurationException("missing mandatory " + mConfig.getParameter(KEY_TO));

        try
        {
            checkMailAddress(mFrom);
        }
        catch (AddressException e)
        {
            throw new ConfigurationException("invalid " +
                                             mConfig.getParameter(KEY_FROM) +
                                             ": " + e.getMessage());
        }
        try
        {
            checkMailAddress(mTo);
        }
        catch (AddressException e)
        {
            throw new ConfigurationException("invalid " +
                                             mConfig.getParameter(KEY_TO) + ": " +
                                             e.getMessage());
        }
    }

    private void checkMailAddress(final String mailAddr)
        throws AddressException
    {
        // Parses non-strictly and discards the result, so only syntax is checked; as a parse of an
        // address list, a comma-separated To list is accepted.
        InternetAddress.parse(mailAddr, /*strict=*/false);
    }

}
