/*
 * Defines the RoleMan right group with view, edit and delete rights. These Right objects are
 * distinct from same-valued rights in other groups, so each carries its own bit.
 */
package com.brirodor.server.rsc.right;

public class RoleManagementRightGroup extends RightGroup {

  public static final String NAME = "RoleMan";
  
  public static final Right RIGHT_VIEW = new Right(Right.Value.VIEW);
  public static final Right RIGHT_EDIT = new Right(Right.Value.EDIT);
  public static final Right RIGHT_DELETE = new Right(Right.Value.DELETE);

  public RoleManagementRightGroup() {
    super(NAME);
    addRight(RIGHT_VIEW);
    addRight(RIGHT_EDIT);
    addRight(RIGHT_DELETE);
  }

}
