/*
 * Generic value transformation used to anonymize values of one type.
 */
package com.brirodor.server.tools.anonymizer.encoder;

public interface Encoder <T> {

  String DEFAULT_ENCODER_CLASS = "com.brirodor.server.tools.anonymizer.encoder.%sEncoder";

  T encode(T original) throws EncoderException;
  
}
