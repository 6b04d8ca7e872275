/*
 * Checked failure of an anonymization run, optionally carrying the underlying cause.
 */
package com.brirodor.server.tools.anonymizer;

public class AnonymizerException extends Exception {

  public AnonymizerException(final String theMessage) {
    super(theMessage);
  }

  public AnonymizerException(final String theMessage, final Throwable theThrowable) {
    super(theMessage, theThrowable);
  }

}
