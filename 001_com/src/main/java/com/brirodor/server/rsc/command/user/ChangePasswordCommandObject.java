/*
 * Handles a password change for the user of the current session. processCommand reads the
 * OldPassword and NewPassword properties from the command entry and passes them to the user's
 * changePassword. Any ComplexMessageException it raises is reported to the session as an error.
 * If, after the change, the user still reports an initial password, a pending change flag or
 * expiry, the full command list from CommandStore is returned; otherwise the result is null. The
 * remaining overrides return fixed values: no list, no categories, no right, and the given
 * default.
 */
package com.brirodor.server.rsc.command.user;

import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.command.core.CommandStore;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.server.rsc.user.User;
import com.brirodor.shared.compression.ByteFile;

/**
 * CommandObject for changing the password of the session user.
 */
public class ChangePasswordCommandObject implements CommandObject
{

  /**
   * XML root element tag.
   */
  private static final String XML_TAG_ROOT = "ChangePassword";


  @Override
  public String getTechName()
  {
    return XML_TAG_ROOT;
  }


  @Override
  public String getName(SessionContext sc)
  {
    return Language.getText(sc.mLang, XML_TAG_ROOT, "Menu", "Change Password");
  }


  @Override
  public String getType(SessionContext sc)
  {
    return "Change Password";
  }


  @Override
  public Right getRight(SessionContext context, int commandId)
  {
    return null;
  }


  @Override
  public String getDefaultValue(SessionContext sc, String tabColumnName, String defStr)
  {
    return defStr;
  }


  @Override
  public String[] getCategorical(SessionContext sc, String tabColumnName, String tabEntryName)
  {
    return null;
  }


  @Override
  public String getList(SessionContext sc)
  {
    return null;
  }


  @Override
  public String processCommand(SessionContext sc, String cmd, CmdEntry entry, ByteFile[] dataFiles)
  {
    final User user = sc.getUser();
    final String oldPw;
    final String newPw;

    // A missing session user or entry is recorded only as a debug message, not as a user-facing
    // error, and the command stops with null.
    if ((user == null) || (entry == null))
    {
      sc.addDebug("ChgInternalError", "internal error - please contact your system administrator");
      return null;
    }
    oldPw = entry.getProperty("OldPassword");
    newPw = entry.getProperty("NewPassword");
    // If either password property is absent, changePassword is never called and the error is
    // reported under the id ChgInvalidPassword.
    if ((oldPw == null) || (newPw == null))
    {
      sc.addError("ChgInvalidPassword", "cannot accept password");
      return null;
    }
    try
    {
      user.changePassword(oldPw, newPw);
      // These flags are read only after changePassword has succeeded, so they describe the state
      // after the change.
      if (user.hasInitPassword() || user.doChangePassword() || user.isExpired())
      {
        // user was forced to change password - send the full command list
        return CommandStore.getCommands(sc);
      }
    }
    catch (ComplexMessageException comex)
    {
      // The exception's own id and text are forwarded, so the client sees the specific reason the
      // change was refused.
      sc.addError(comex.getId(), comex.getMessage());
    }

    // Null is returned both for an ordinary successful change and for a rejected one; only the
    // error list on the session tells them apart.
    return null;
  }


  @Override
  public void closeCommand(SessionContext sc)
  {
    // nothing to do
  }

}
