/*
 * Defines the UserMan right group with view, edit and delete rights, whose bits are fixed when
 * this class is first initialized.
 */
package com.brirodor.server.rsc.right;

public class UserManagementRightGroup extends RightGroup {

  public static final Right RIGHT_VIEW = new Right(Right.Value.VIEW);
  public static final Right RIGHT_EDIT = new Right(Right.Value.EDIT);
  public static final Right RIGHT_DELETE = new Right(Right.Value.DELETE);
  
  public static final String NAME = "UserMan";

  public UserManagementRightGroup() {
    super(NAME);
    addRight(RIGHT_VIEW);
    addRight(RIGHT_EDIT);
    addRight(RIGHT_DELETE);
  }

}
