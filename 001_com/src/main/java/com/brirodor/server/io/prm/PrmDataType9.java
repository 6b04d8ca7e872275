package com.brirodor.server.io.prm;

import com.brirodor.dataformat.core.AbstractDataType;
import com.brirodor.dataformat.core.AsciiStringEncoder;

/**
 * A numeric PRM field holds digits, optionally preceded by spaces. Null, empty and all-space
 * values count as valid.
 */
class PrmDataType9 extends AbstractDataType<String> {
  
  PrmDataType9() {
    // 9 is right justified, padded with zeroes
    super(new AsciiStringEncoder(), PaddingType.LEFT, "0", String.class);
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
    for (char c : value.toCharArray()) {
      // Spaces are allowed only before the first digit, so "  42" is valid and " 4 2" is not.
      if (leadingSpace) if (c == ' ') continue; else leadingSpace = false;
      if (c < '0' || c > '9') return false;
    }
    return true;
  }
}
