/*
 * Checked exception for failed report connections or logins.
 */
package com.elsatra.report;

public class ReportException extends Exception {
  public ReportException(final String msg) {
    super(msg);
  }
}
