/*
 * Applies natural ordering while accepting nulls: null sorts first, two nulls are equal.
 */
package com.brirodor.shared.comparator;

import java.util.Comparator;

public class SimpleComparator<T extends Comparable<T>> implements Comparator<T> {
    @Override
    public int compare(T obj1, T obj2) {
        if (obj1 != null) {
            return obj2 != null ? obj1.compareTo(obj2) : 1;
        }
        return obj2 != null ? -1 : 0;
    }
}
