/*
 * Growable string list that starts with room for 100 values and grows by 10 when full. clear only
 * resets the length, so old references stay in the array; getArray returns a new array of the
 * first getLength values.
 */
package com.brirodor.shared.util;

import java.util.Arrays;

public class SimpleStringList {

  private int mLength = 0;
  private int mCapacity = 100; // Value count.
  private String[] mValues = new String[mCapacity];

  public void add(final String pValue) {

    if (mLength == mCapacity) {
      final String[] oldValues = mValues;

      mCapacity += 10;

      mValues = Arrays.copyOf(oldValues, mCapacity);
    }

    mValues[mLength] = pValue;
    mLength++;
  }

  public int getLength() {
    return mLength;
  }

  public void clear() {
    mLength = 0;
  }

  public String[] getArray() {
    final String[] valuesCopy = new String[mLength];

    System.arraycopy(mValues, 0, valuesCopy, 0, mLength);

    return valuesCopy;
  }
}
