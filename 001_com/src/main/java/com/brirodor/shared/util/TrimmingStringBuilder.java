/*
 * A SimpleStringBuilder that drops leading chars up to and including the space, control chars too,
 * and leaves trailing ones out of toString. Trailing whitespace is still stored and counted by
 * getLength; it is kept if a visible char follows.
 */
package com.brirodor.shared.util;

public class TrimmingStringBuilder extends SimpleStringBuilder {

  private static final char SPACE = ' ';

  private int padCount = 0;

  @Override
  public void append(final char pChar) {

    if (pChar <= SPACE) {

      if (mLength == 0) {
        return;
      }

      // Example: appending " a  " stores "a  " with padCount 2, and toString returns "a".
      padCount++;
    } else {
      padCount = 0;
    }

    super.append(pChar);
  }

  @Override
  public void clear() {
    super.clear();
    padCount = 0;
  }

  @Override
  public String toString() {
    // Leave out trailing whitespace without changing the builder state.
    return new String(mBuffer, 0, mLength - padCount);
  }
}
