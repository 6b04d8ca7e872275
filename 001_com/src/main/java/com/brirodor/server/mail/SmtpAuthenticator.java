/*
 * Supplies the fixed user name and password given at construction whenever the JavaMail session
 * asks its authenticator for SMTP credentials.
 */
package com.brirodor.server.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * authenticates the mail transport with user name and password
 */

class SmtpAuthenticator extends Authenticator
{
  private final String mUser;
  private final String mPassword;

  SmtpAuthenticator(String user, String password)
  {
    mUser = user;
    mPassword = password;
  }

  public PasswordAuthentication getPasswordAuthentication()
  {
    return new PasswordAuthentication(mUser, mPassword);
  }
}
