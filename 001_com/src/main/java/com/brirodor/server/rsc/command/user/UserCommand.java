/*
 * Defines the user-table command ids SAVE, DELETE and INIT_PW as offsets 0, 1 and 2 from BASE 61,
 * giving 61, 62 and 63. These are rendered through CommandBase.get together with two parallel
 * label arrays.
 */
package com.brirodor.server.rsc.command.user;

import com.brirodor.server.rsc.command.core.CommandBase;
import com.brirodor.server.rsc.context.SessionContext;

public class UserCommand extends CommandBase
{

  private static final int BASE = 61;

  public static final int SAVE = BASE + 0;

  public static final int DELETE = BASE + 1;

  public static final int INIT_PW = BASE + 2;


  private UserCommand() { }


  /**
   * The order must match SAVE, DELETE, INIT_PW; mLang holds a second label per command in the same
   * order.
   */
  private static String[] mCommand
  = {
    "Save",
    "Delete",
    "Set Initial Password",
    };

  private static String[] mLang
  = {
    "Save",
    "Delete",
    "Password",
    };

  public static String get(SessionContext sc, String objName, int type, String indent1,
      String indent2)
  {
    return CommandBase.get(sc, objName, mCommand, mLang, BASE, type, indent1, indent2);
  }

}
