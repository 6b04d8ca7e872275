/*
 * Checked failure raised when an encoder cannot be created or cannot encode a value.
 */
package com.brirodor.server.tools.anonymizer.encoder;

public class EncoderException extends Exception {

  public EncoderException(final String theMessage) {
    super(theMessage);
  }

  public EncoderException(final String theMessage, final Throwable theThrowable) {
    super(theMessage, theThrowable);
  }

}
