/*
 * Creates an encoder from a configured description via ToolUtils, passing the default class name
 * pattern, and rethrows class loading failures as EncoderException naming the description.
 */
package com.brirodor.server.tools.anonymizer.encoder;

import com.elsatra.common.ClassLoadException;
import com.brirodor.server.tools.core.ToolUtils;

public class EncoderFactory {

  public static Encoder<?> getEncoder(final String encoderDescription) throws EncoderException, InterruptedException {
    try {
      return (Encoder<?>)ToolUtils.getCheckedInstance(encoderDescription, Encoder.DEFAULT_ENCODER_CLASS);
    }
    catch (ClassLoadException e) {
      throw new EncoderException("could not create encoder [" + encoderDescription + "]", e);
    }
  }

}
