/*
 * Numeric string type for PRM fields that pads with zeros on the left and also accepts one leading
 * minus sign. write checks the value first, emits the sign byte itself, and then hands the
 * remaining digits to the base type.
 */
package com.brirodor.server.io.prm;

import com.brirodor.dataformat.core.AbstractDataType;
import com.brirodor.dataformat.core.AsciiStringEncoder;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.EncoderUtils;

import java.io.IOException;
import java.io.OutputStream;

class PrmDataType9V99 extends AbstractDataType<String> {
  
  PrmDataType9V99() {
    // 9V99 is right justified, padded with zeroes
    super(new AsciiStringEncoder(), PaddingType.LEFT, "0", String.class);
  }

  /** {@inheritDoc} */
  @Override
  public void write(OutputStream out, String value, int length)
                                                        throws DataFormatException, IOException {
    if (!isValid(value)) {
      throw new DataFormatException("invalid value for type " + toString() + ": " + value);
    }
    // The sign uses one byte of the field width, so only length - 1 is left for the digits. For
    // example, "-12" with length 5 writes '-' and then "12" with length 4.
    if (value != null && value.length() > 0 && value.charAt(0) == '-') {
      out.write(EncoderUtils.asciiChar2Byte('-'));
      value = value.substring(1);
      length--;
    }
    super.write(out, value, length);
  }

  /** 
   * {@inheritDoc}
   * <p>
   * As spaces are used to represent numbers right-justified, we allow spaces before
   * the numeric string.
   */
  @Override
  public boolean isValid(String value) {
    if (value == null) return true;
    boolean leadingSpace = true;
    char chars[] = value.toCharArray();
    int count = chars.length;
    for (int i = 0; i < count; i++) {
      char c = chars[i];
      // A minus sign is allowed only at index 0, and spaces may follow it before the digits, so "-
      // 12" is valid.
      if (i == 0) if (c == '-') continue;  // skip sign prefix
      if (leadingSpace) if (c == ' ') continue; else leadingSpace = false;
      if (c < '0' || c > '9') return false;
    }
    return true;
  }
}
