/*
 * Reads one profile section and turns its two settings into an encoder and a target mode, failing
 * with ConfigurationException on any bad value. The encoder is resolved by name through
 * EncoderFactory. The target value selects whether the map key or one field of each stored row is
 * encoded, and in the field mode it also yields a zero-based column index.
 */
package com.brirodor.server.tools.anonymizer;

import com.elsatra.profile.Profile;
import com.brirodor.server.tools.anonymizer.encoder.Encoder;
import com.brirodor.server.tools.anonymizer.encoder.EncoderException;
import com.brirodor.server.tools.anonymizer.encoder.EncoderFactory;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class AnonymizerConfig {

  private static final String PARAMETER_TARGET = "AnonymizerTarget";
  private static final String PARAMETER_ENCODER = "AnonymizerEncoder";


  private final Encoder<?> mEncoder;

  private final AnonymizerTarget mTarget;
  /**
   * Zero-based column for FIELD; stays -1 for INDEX, where it is not read.
   */
  private       int              mFieldIndex = -1;


  // constructor -----------------------------------------------------------------------------------------------------
  AnonymizerConfig(final Profile profile, final String sectionName) throws ConfigurationException, InterruptedException {
    Configuration config = Configuration.valueOf(profile, sectionName);

    String encoderName = config.getTrimmedRequiredValue(PARAMETER_ENCODER);
    String targetConfig = config.getTrimmedRequiredValue(PARAMETER_TARGET);


    // Factory failures are rethrown as ConfigurationException carrying only the message, so
    // callers handle a single configuration error type.
    try {
      mEncoder = EncoderFactory.getEncoder(encoderName);
    }
    catch (EncoderException e) {
      throw new ConfigurationException(e.getMessage());
    }


    // Only the prefix is compared, so any value beginning with Index selects key encoding.
    if (targetConfig.startsWith("Index")) {
      mTarget = AnonymizerTarget.INDEX;
    }
    else if (targetConfig.startsWith("Field")) {
      mTarget = AnonymizerTarget.FIELD;
      int leftParenthesis = targetConfig.indexOf("(");
      if (leftParenthesis == -1) {
        throw new ConfigurationException("missconfigured parameter " + PARAMETER_TARGET + "=" + targetConfig + ": missing left parenthesis");
      }
      int rightParenthesis = targetConfig.indexOf(")");
      if (rightParenthesis == -1) {
        throw new ConfigurationException("missconfigured parameter " + PARAMETER_TARGET + "=" + targetConfig + ": missing right parenthesis");
      }
      try {
        // The text between the first ( and the first ) is the one-based field number, e.g.
        // Field(3) gives 3.
        mFieldIndex = Integer.parseInt(targetConfig.substring(leftParenthesis + 1, rightParenthesis));
      }
      catch (NumberFormatException e) {
        throw new ConfigurationException("value [" + targetConfig.substring(leftParenthesis + 1, rightParenthesis) + "] for parameter +"
                                         + PARAMETER_TARGET + "+ is not a number");
      }
      if (mFieldIndex <= 0) {
        throw new ConfigurationException("missconfigured parameter " + PARAMETER_TARGET + "=" + targetConfig + ": field number must be positive");
      }
      // Converts to zero-based: Field(3) is stored as 2, the list index used when rewriting each
      // row.
      mFieldIndex -= 1;
    }
    else {
      throw new ConfigurationException("unknown anonymize option: " + targetConfig);
    }
  }

  Encoder<?> getEncoder() {
    return mEncoder;
  }

  AnonymizerTarget getTarget() {
    return mTarget;
  }

  int getFieldIndex() {
    return mFieldIndex;
  }

}
