/*
 * Sends SMTP mail, either plain text or text plus one file attachment, through one process-wide
 * instance that startup creates from a configuration and shutdown terminates. The public send
 * wraps its arguments in a MailObject and passes it to the private send, which counts the attempt
 * and calls sendWithoutRetry. When retrying is enabled, that method puts messaging failures into a
 * shared retry queue. A scheduled MailRetryProcess empties the queue on each run and resends every
 * object through the same private send, so a failing mail is queued again until the attempt limit
 * or shutdown. The caller still gets a MailServerException when its mail has been queued for
 * retry.
 */
package com.brirodor.server.mail;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * implementation of a mail server
 */

public class MailServer
{
  static private final Logger LOG = Logger.getLogger(MailServer.class);

  /**
   * 0 means no port is configured, so the port is left to the provider's default.
   */
  static final private int DEF_PORT = 0;
  
  /**
   * Retry period in minutes, because the scheduler unit is MINUTES; 0 turns retrying off.
   */
  static final private int DEF_TIME = 10;
  
  /**
   * 0 means unlimited attempts, because the give-up check in send requires mRetryAttempts > 0.
   */
  static final private int DEF_ATTEMPTS = 0;

  /**
   * Null until startup finds a Host value, and null again after shutdown, so getInstance callers
   * must handle null.
   */
  static private MailServer mInstance = null;

  /**
   * Mail is enabled only when Host has a non-null trimmed value. The assert catches a second
   * startup without shutdown when assertions are on.
   */
  static public synchronized void startup(Configuration configuration) throws ConfigurationException, InterruptedException
  {
    assert mInstance == null;

    if(configuration.getTrimmedValue("Host") != null)
    {
      mInstance = new MailServer(configuration);
    }
  }

  static public synchronized void shutdown()
  {
    if(mInstance != null)
    {
      mInstance.terminate();
      mInstance = null;
    }
  }

  static public synchronized MailServer getInstance()
  {
    return(mInstance);
  }

  private final String mHost;
  private final int mPort;
  private final URLName mUrlName;
  private final String mFrom;
  private final String mUserName;
  private final String mPassword;
  private final String mCharset;
  private final String mXMailer;
  /**
   * Maximum number of attempts, counting the first one.
   */
  private final int mRetryAttempts;
  private final boolean mUseMailLog;
  private final Session mSession;
  private final MailObjectWriter mMailLogWriter;
  private final Scheduler mRetryScheduler;
  /**
   * Null when retrying is off; otherwise guarded by its own monitor, filled by send and emptied by
   * MailRetryProcess.
   */
  private final List<MailObject> mRetryQueue;

  /**
   * Volatile because shutdown sets it on one thread while the retry thread reads it in send.
   */
  private volatile boolean mIsInterrupted = false;
  
  private MailServer(Configuration config) throws ConfigurationException, InterruptedException
  {
    mHost = config.getTrimmedRequiredValue("Host");
    mPort = config.getValue("Port", DEF_PORT);
    mUrlName = new URLName(mHost);
    mUserName = config.getTrimmedValue("Username");
    mPassword = config.getTrimmedValue("Password");
    mFrom = config.getTrimmedValue("From");
    mCharset = config.getTrimmedValue("Charset");
    mXMailer = config.getTrimmedValue("XMailer", "MailSender");
    mUseMailLog = config.getValue("UseMailLog", false);

    int repeatMailTime = config.getValue("RepeatMailTime", DEF_TIME);
    if(repeatMailTime < 0) throw new ConfigurationException("invalid " + config.getParameter("RepeatMailTime") + ": " + repeatMailTime);

    mRetryAttempts = config.getValue("RepeatMailAttempts", DEF_ATTEMPTS);
    if(mRetryAttempts < 0) throw new ConfigurationException("invalid " + config.getParameter("RepeatMailAttempts") + ": " + mRetryAttempts);

    // Must run after host, port, user name and password are assigned, because createSession reads
    // them.
    mSession = createSession();
    try
    {
      mMailLogWriter = mUseMailLog ? new MailObjectWriter(mHost) : null;
    }
    catch(IOException e)
    {
      throw new ConfigurationException(e.getMessage());
    }

    // Retrying is off for a zero period or a single allowed attempt; with the defaults (10, 0) the
    // scheduler runs every 10 minutes and attempts are unlimited.
    if(repeatMailTime == 0 || mRetryAttempts == 1)
    {
      mRetryQueue = null;
      mRetryScheduler = null;
    }
    else
    {
      mRetryQueue = new LinkedList<MailObject>();
      SchedulerConfiguration schedulerConfiguration = new SchedulerConfiguration("MailServer");
      schedulerConfiguration.setPeriodTime(repeatMailTime);
      schedulerConfiguration.setPeriodUnit(TimeUnit.MINUTES);
      mRetryScheduler = new Scheduler(schedulerConfiguration, new MailRetryProcess());
      try
      {
        mRetryScheduler.start();
      }
      catch(SchedulerException e)
      {
        // The half-built object is never returned, so terminate will not run for it and the log
        // writer is closed here.
        if(mMailLogWriter != null) mMailLogWriter.terminate();
        throw new ConfigurationException("could not start retry process " + e.getMessage());
      }
    }
  }

  private void terminate()
  {
    // Setting the flag first makes send stop requeueing mails that fail while shutdown is in
    // progress.
    mIsInterrupted = true;
    if(mRetryScheduler != null) mRetryScheduler.terminate();
    if(mMailLogWriter != null) mMailLogWriter.terminate();
  }

  public String getFrom()
  {
    return mFrom;
  }

  /**
   * A null from falls back to the configured From, which may itself be null; a null date becomes
   * the current time.
   */
  public void send(String from, String to, String cc, String bcc, String subject, String msgText, File attachmentFile, Date date) throws MailServerException
  {
    send(new MailObject(from != null ? from : mFrom, to, cc, bcc, subject, msgText, attachmentFile, date == null ? new Date() : date));
  }

  /**
   * SendFailedException and AddressException are subclasses of MessagingException and are caught
   * first, so recipient and address errors are never retried. Example with RepeatMailAttempts=3:
   * attempt 1 fails and is queued, retry attempt 2 fails and is queued, attempt 3 fails and 3 >= 3
   * gives up.
   */
  private void send(MailObject mailObject) throws MailServerException
  {
    try
    {
      // Incremented before sending, so the count includes the attempt in progress.
      mailObject.mAttempt++;
      sendWithoutRetry(mailObject);
    }
    catch(SendFailedException e)
    {
      throw new MailServerException("could not send email to '" + mailObject.mTo + "' because of: " + SysTool.getMessageOrStackTrace(e));
    }
    catch(AddressException e)
    {
      throw new MailServerException("could not send email to '" + mailObject.mTo + "' because of: " + SysTool.getMessageOrStackTrace(e));
    }
    catch(MessagingException e)
    {
      if(mRetryQueue == null)
      {
        throw new MailServerException("could not send email to '" + mailObject.mTo + "' because of: " + SysTool.getMessageOrStackTrace(e));
      }
      else
      {
        if(mRetryAttempts > 0 && mailObject.mAttempt >= mRetryAttempts)
        {
          throw new MailServerException("could not send email to '" + mailObject.mTo + "' - giving up after " + mailObject.mAttempt + " attempts: " + SysTool.getMessageOrStackTrace(e));
        }
        else if(mIsInterrupted)
        {
          throw new MailServerException("could not send email to '" + mailObject.mTo + "' - giving up because interrupted: " + SysTool.getMessageOrStackTrace(e));
        }
        else
        {
          // Read before queueing, because once the object is in the queue the retry thread may
          // send it again and increment the counter.
          int attempt = mailObject.mAttempt;
          synchronized(mRetryQueue)
          {
            mRetryQueue.add(mailObject);
          }
          throw new MailServerException("could not send email to '" + mailObject.mTo + "' - trying again (attempt: " + attempt + "): " + SysTool.getMessageOrStackTrace(e));
        }
      }
    }
  }

  /**
   * Throws SendFailedException for a missing recipient, so send treats that case as permanent.
   */
  public void sendWithoutRetry(MailObject mailObject) throws AddressException, MessagingException
  {
    if(mailObject.mTo == null || mailObject.mTo.isEmpty())
    {
      throw new SendFailedException("missing recipient");
    }

    // The log entry is written before the attempt, and setLastMail in the finally block runs
    // whether or not sending succeeds.
    String mailLog = mMailLogWriter == null ? null : mMailLogWriter.writeMailLog(mailObject);
    try
    {
      // Serializes sending on the instance because the shared session's debug flag is changed per
      // mail.
      synchronized(this)
      {
        // Debug output follows the trace level on each send and goes to the MailDebugPrintStream
        // set in createSession.
        mSession.setDebug(LOG.isTraceEnabled());
        MimeMessage mimeMessage = createMimeMessage(mailObject);
  
        if(LOG.isTraceEnabled())
        {
          LOG.log(LogCode.DBG_TRACE, "send mail...");
        }
        // A new transport is made for each mail and closed in finally, even when connect or
        // sendMessage throws.
        SMTPTransport transport = new SMTPTransport(mSession, mUrlName);
        try
        {
          // -1 lets the provider use its default port
          transport.connect(mHost, mPort > 0 ? mPort : -1, mUserName, mPassword);
          mimeMessage.saveChanges();
          // getAllRecipients gathers the TO, CC and BCC addresses set in createMimeMessage.
          transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
        }
        finally
        {
          transport.close();
        }
        if(LOG.isTraceEnabled())
        {
          LOG.log(LogCode.DBG_TRACE, "mail successfully sent");
        }
      }
    }
    finally
    {
      if(mMailLogWriter != null) mMailLogWriter.setLastMail(mailLog);
    }
  }

  /**
   * SMTP authentication is switched on only when both user name and password are set; a user name
   * alone only sets mail.smtp.user.
   */
  private Session createSession()
  {
    Properties properties = new Properties();
    properties.put("mail.mime.address.strict", "true");
    properties.put("mail.smtp.host", mHost);
    if(mPort > 0)
    {
      properties.put("mail.smtp.port", Integer.toString(mPort));
    }
    if(mUserName != null)
    {
      properties.put("mail.smtp.user", mUserName);
    }
    
    Session session;
    if(mUserName != null && mPassword != null)
    {
      properties.put("mail.smtp.auth", "true");
      session = Session.getInstance(properties, new SmtpAuthenticator(mUserName, mPassword));
    }
    else
    {
      session = Session.getInstance(properties);
    }
    session.setDebugOut(new MailDebugPrintStream());
    
    return session;
  }

  private MimeMessage createMimeMessage(MailObject mailObject) throws AddressException, MessagingException
  {
    MimeMessage mimeMessage = new MimeMessage(mSession);

    if(mailObject.mFrom != null)
    {
      mimeMessage.setFrom(new InternetAddress(mailObject.mFrom));
    }
    else
    {
      // With no argument, setFrom takes the sender from the session's defaults.
      mimeMessage.setFrom();
    }
    
    // Each recipient string is parsed as a comma-separated list of addresses.
    mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailObject.mTo, false));
    if(mailObject.mCc != null)
    {
      mimeMessage.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mailObject.mCc, false));
    }
    if(mailObject.mBcc != null)
    {
      mimeMessage.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(mailObject.mBcc, false));
    }
    mimeMessage.setSentDate(mailObject.mDate);
    if(mXMailer != null)
    {
      mimeMessage.setHeader("X-Mailer", mXMailer);
    }

    if(mailObject.mSubject != null)
    {
      mimeMessage.setSubject(mailObject.mSubject);
    }
    
    // Without an attachment the text is the whole message body; with one, a multipart is built
    // instead.
    if(mailObject.mAttachmentFile == null)
    {
      setTextContent(mimeMessage, mailObject.mMsgText);
    }
    else
    {
      setMultiPartContent(mimeMessage, mailObject.mMsgText, mailObject.mAttachmentFile);
    }

    return mimeMessage;
  }

  /**
   * Null text leaves the part without content; without a configured Charset, setText leaves the
   * charset choice to JavaMail.
   */
  private void setTextContent(MimePart mimePart, String text) throws MessagingException
  {
    if(text != null)
    {
      if(mCharset != null)
      {
        mimePart.setContent(text, "text/plain; charset=" + mCharset);
      }
      else
      {
        mimePart.setText(text);
      }
    }
  }
  
  /**
   * The text part comes before the attachment. The FileDataSource reads the file only when the
   * message is sent, so the file must still exist at every attempt, retries included.
   */
  private void setMultiPartContent(MimeMessage mimeMessage, String msgText, File attachmentFile) throws MessagingException
  {
    Multipart multiPart = new MimeMultipart();
    mimeMessage.setContent(multiPart);
    if(msgText != null)
    {
      MimeBodyPart messageBodyPart = new MimeBodyPart();
      multiPart.addBodyPart(messageBodyPart);
      setTextContent(messageBodyPart, msgText);
    }

    if(attachmentFile != null)
    {
      MimeBodyPart messageBodyPart = new MimeBodyPart();
      multiPart.addBodyPart(messageBodyPart);

      messageBodyPart.setFileName(attachmentFile.getName());
      messageBodyPart.setDataHandler(new DataHandler(new FileDataSource(attachmentFile)));
    }
  }
  
  /**
   * The queue is copied and cleared under the lock and sent outside it, so send can requeue
   * failures into the now-empty queue without resending them in the same run.
   */
  private class MailRetryProcess extends AbstractProcess
  {
    @Override
    public void process()
    {
      MailObject[] mailObjects;
      synchronized(mRetryQueue)
      {
        mailObjects = mRetryQueue.toArray(new MailObject[0]);
        mRetryQueue.clear();
      }
      for (MailObject mailObject : mailObjects)
      {
        try
        {
          // A resent mail carries the time of the retry, not the time of the first attempt.
          mailObject.mDate = new Date();
          send(mailObject);
          LOG.log(LogCode.SRV_0073, mHost, mPort, mailObject.mTo, mailObject.mAttempt);
        }
        catch(MailServerException e)
        {
          LOG.log(LogCode.SRV_0074, mHost, mPort, e.getMessage());
        }
      }
    }
  }
}
