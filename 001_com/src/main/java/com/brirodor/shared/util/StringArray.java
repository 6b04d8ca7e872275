/*
 * Wraps a string array so it can be ordered and compared by content. A shorter array sorts first,
 * and arrays of equal length compare element by element with the shared StringComparator, so {"b"}
 * sorts before {"a", "a"}.
 */
package com.brirodor.shared.util;

import com.brirodor.shared.comparator.StringComparator;

import java.util.Arrays;
import java.util.Comparator;

public class StringArray implements Comparable<StringArray> {

  private static final Comparator<String> COMPARATOR = StringComparator.getInstance();

  private final String[] mArray;

  public StringArray(final String... pArray) {
    // Keeps the caller's array itself, so later changes to that array change this instance's
    // ordering and hash.
    mArray = pArray;
  }

  public String[] toArray() {
    return mArray;
  }

  @Override
  public int compareTo(final StringArray pOther) {

    final int length = mArray.length;

    int result = length - pOther.mArray.length;

    if (result != 0) {
      return result;
    }

    for (int i = 0; i < length; i++) {
      result = COMPARATOR.compare(mArray[i], pOther.mArray[i]);

      if (result != 0) {
        return result;
      }
    }

    return 0;
  }

  @Override
  public boolean equals(final Object pOther) {
    return pOther instanceof StringArray && compareTo((StringArray) (pOther)) == 0;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(mArray);
  }

  @Override
  public String toString() {
    return Arrays.toString(mArray);
  }
}
