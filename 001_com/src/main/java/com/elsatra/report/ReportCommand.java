/*
 * Serializable request that ReportClient writes as its first object after connecting. It carries
 * the login, the first message ID to request, and the show and hide level strings, and then waits
 * for the server's reply message.
 */
package com.elsatra.report;

import java.io.Serializable;

class ReportCommand implements Serializable {
  private static final long serialVersionUID = -6707040237060744313L;
  private final ReportLogin mReportLogin;
  /**
   * ReportClient passes 0 here for connections to an external server.
   */
  private final long        mFirstId;
  private final String      mShow;
  private final String      mHide;

  ReportCommand(final ReportLogin reportLogin, final long firstId, final String show, final String hide) {
    this.mReportLogin = reportLogin;
    this.mFirstId = firstId;
    this.mShow = show;
    this.mHide = hide;
  }

  ReportLogin getReportLogin() {
    return this.mReportLogin;
  }

  long getFirstId() {
    return this.mFirstId;
  }

  String getShow() {
    return this.mShow;
  }

  String getHide() {
    return this.mHide;
  }
}
