/*
 * Orders arrays first by length, then element by element with the supplied element comparator,
 * returning the first nonzero difference.
 */
package com.brirodor.shared.comparator;

import java.util.Comparator;

public class ArrayComparator<T> implements Comparator<T[]> {
    private final Comparator<T> mSingleComparator;

    public ArrayComparator(Comparator<T> singleComparator) {
        mSingleComparator = singleComparator;
    }

    @Override
    public int compare(T[] oArr1, T[] oArr2) {
        int diff;
        int max = oArr1.length;
        // Length wins first: a 2-element array sorts before any 3-element array, returning -1.
        if ((diff = max - oArr2.length) != 0) {
            return diff;
        }
        for (int i = 0; i < max; i++) {
            if ((diff = mSingleComparator.compare(oArr1[i], oArr2[i])) != 0) {
                return diff;
            }
        }
        return 0;
    }
}
