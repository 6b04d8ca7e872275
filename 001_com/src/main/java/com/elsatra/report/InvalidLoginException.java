/*
 * Signals a rejected login; ReportClient throws it on "invalid username/password".
 */
package com.elsatra.report;

public class InvalidLoginException extends ReportException {
  public InvalidLoginException(final String msg) {
    super(msg);
  }
}
