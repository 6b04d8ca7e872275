/*
 * Defines the right group registered under the name PrjMan with eight rights, from viewing to
 * simulating, each taking its own bit when this class is first initialized.
 */
package com.brirodor.server.rsc.right;

public class CucRevisionManagementRightGroup extends RightGroup {

  public static final String NAME = "PrjMan";
  
  public static final Right RIGHT_VIEW = new Right(Right.Value.VIEW);
  public static final Right RIGHT_OPEN = new Right(Right.Value.OPEN);
  public static final Right RIGHT_UPLOAD = new Right(Right.Value.UPLOAD);
  public static final Right RIGHT_RFP = new Right(Right.Value.RFP);
  public static final Right RIGHT_CONFIRM = new Right(Right.Value.CONFIRM);
  public static final Right RIGHT_ARCHIVE = new Right(Right.Value.ARCHIVE);
  public static final Right RIGHT_DELETE = new Right(Right.Value.DELETE);
  public static final Right RIGHT_SIMULATE = new Right(Right.Value.SIMULATE);

  /**
   * The order of these addRight calls sets the order in which a role lists this group's granted
   * rights by name.
   */
  public CucRevisionManagementRightGroup() {
    super(NAME);
    addRight(RIGHT_VIEW);
    addRight(RIGHT_OPEN);
    addRight(RIGHT_UPLOAD);
    addRight(RIGHT_RFP);
    addRight(RIGHT_CONFIRM);
    addRight(RIGHT_ARCHIVE);
    addRight(RIGHT_DELETE);
    addRight(RIGHT_SIMULATE);
  }

}
