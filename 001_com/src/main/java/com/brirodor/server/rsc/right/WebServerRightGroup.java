/*
 * Defines the WebServer right group: a view right plus rights for logging, cucs, services and
 * performance, five in all, each taking its own bit at class initialization.
 */
package com.brirodor.server.rsc.right;

public class WebServerRightGroup extends RightGroup {

  public static final String NAME = "WebServer";
  
  public static final Right RIGHT_VIEW = new Right(Right.Value.VIEW);
  public static final Right RIGHT_LOG = new Right(Right.Value.LOG);
  public static final Right RIGHT_CUC = new Right(Right.Value.CUC);
  public static final Right RIGHT_SRV = new Right(Right.Value.SRV);
  public static final Right RIGHT_PERF = new Right(Right.Value.PERF);

  public WebServerRightGroup() {
    super(NAME);
    addRight(RIGHT_VIEW);
    addRight(RIGHT_LOG);
    addRight(RIGHT_CUC);
    addRight(RIGHT_SRV);
    addRight(RIGHT_PERF);
  }

}
