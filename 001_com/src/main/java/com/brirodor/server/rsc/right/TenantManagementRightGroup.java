/*
 * Defines the right group named ClientMan with view, edit and delete rights plus a project
 * management right, all four getting new bits when the class is first initialized.
 */
package com.brirodor.server.rsc.right;

public class TenantManagementRightGroup extends RightGroup {

  public static final String NAME = "ClientMan";
  
  public static final Right RIGHT_VIEW = new Right(Right.Value.VIEW);
  public static final Right RIGHT_EDIT = new Right(Right.Value.EDIT);
  public static final Right RIGHT_DELETE = new Right(Right.Value.DELETE);
  public static final Right RIGHT_PRJ_MAN = new Right(Right.Value.PRJ_MAN);

  public TenantManagementRightGroup() {
    super(NAME);
    addRight(RIGHT_VIEW);
    addRight(RIGHT_EDIT);
    addRight(RIGHT_DELETE);
    addRight(RIGHT_PRJ_MAN);
  }

}
