package com.brirodor.server.io.prm;

import com.brirodor.dataformat.core.AbstractDataType;
import com.brirodor.dataformat.core.AsciiStringEncoder;

/**
 * An alphanumeric PRM field, left justified and right-padded with spaces.
 */
class PrmDataTypeX extends AbstractDataType<String> {
  
  PrmDataTypeX() {
    // X is left justified, padded with spaces
    super(new AsciiStringEncoder(), PaddingType.RIGHT, " ", String.class);
  }
}
