/*
 * Defines the SimCfg right group with view, edit and delete rights, each getting a fresh bit when
 * the class is initialized.
 */
package com.brirodor.server.rsc.right;

public class SimCfgRightGroup extends RightGroup {

  public static final String NAME = "SimCfg";
  
  public static final Right RIGHT_VIEW = new Right(Right.Value.VIEW);
  public static final Right RIGHT_EDIT = new Right(Right.Value.EDIT);
  public static final Right RIGHT_DELETE = new Right(Right.Value.DELETE);

  public SimCfgRightGroup() {
    super(NAME);
    addRight(RIGHT_VIEW);
    addRight(RIGHT_EDIT);
    addRight(RIGHT_DELETE);
  }

}
