/*
 * Extracts the login name, password and crypt type from a login request entry, using the entry's
 * child elements read as properties. The constructor rejects a null entry, or one whose children
 * yield no properties, with a ComplexMessageException.
 */
package com.brirodor.server.rsc.command.user;

import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.language.ComplexMessageException;

import java.util.Properties;

public class Login
{
  private static final String XML_TAG_LOGINNAME = "Loginname";

  private static final String XML_TAG_PASSWORD = "Password";

  private static final String XML_TAG_CRYPTTYP = "CryptType";

  private final String mLoginname;

  private final String mPassword;

  private final String mCryptType;

  public Login(CmdEntry entry)
      throws ComplexMessageException
  {
    final Properties ctx;

    if (entry == null)
    {
      throw new ComplexMessageException("SrvLoginFailed", "Login failed: invalid login message");
    }

    ctx = entry.getChildrenAsProperties();
    if (ctx == null)
    {
      throw new ComplexMessageException("SrvLoginFailed", "Login failed: incomplete login message");
    }

    // Properties.remove returns null for an absent key, so any missing child element leaves its
    // field null; nothing here checks for that.
    this.mLoginname = (String) ctx.remove(XML_TAG_LOGINNAME);
    this.mPassword  = (String) ctx.remove(XML_TAG_PASSWORD);
    this.mCryptType = (String) ctx.remove(XML_TAG_CRYPTTYP);
  }


  public String getLoginname()
  {
    return this.mLoginname;
  }


  public String getPassword()
  {
    return this.mPassword;
  }


  public String getCryptType()
  {
    return this.mCryptType;
  }
}
