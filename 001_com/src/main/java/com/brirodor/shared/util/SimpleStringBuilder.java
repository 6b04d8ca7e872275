/*
 * Growable char buffer for building strings one char at a time, starting at 8192 chars and growing
 * by 1024 when full. clear only resets the length and keeps the buffer; toString copies the used
 * part.
 */
package com.brirodor.shared.util;

import java.util.Arrays;

public class SimpleStringBuilder {

  protected int mLength = 0;
  private int mCapacity = 8192; // Char count.
  protected char[] mBuffer = new char[mCapacity];

  public void append(final char pChar) {

    if (mLength == mCapacity) {
      final char[] oldBuffer = mBuffer;

      mCapacity += 1024;

      mBuffer = Arrays.copyOf(oldBuffer, mCapacity);
    }

    mBuffer[mLength] = pChar;
    mLength++;
  }

  public int getLength() {
    return mLength;
  }

  public void clear() {
    mLength = 0;
  }

  @Override
  public String toString() {
    return new String(mBuffer, 0, mLength);
  }
}
