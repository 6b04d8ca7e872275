package com.brirodor.server.mail;

/**
 * exception when sending email
 */

public class MailServerException extends Exception
{
  /**
   * Package-private, so only the mail package creates these exceptions.
   */
  MailServerException(String message)
  {
    super(message);
  }
}
