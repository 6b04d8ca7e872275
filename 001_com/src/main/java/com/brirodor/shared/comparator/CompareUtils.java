package com.brirodor.shared.comparator;

public class CompareUtils {


	private CompareUtils() {}


	/**
	 * Determines if an array is sorted.  If an element is
	 * <code>null</code> then it is sorted lower than non-null elements.
	 * Note that elements must implement the {@link Comparable} interface.
	 *
	 * @param arr - the array to check
	 * @return <code>boolean</code>
	 */
	public static <T extends Comparable<T>> boolean isSorted(T[] arr) {
		// Leading nulls are accepted, but once a non-null element is seen, any later null or
		// smaller element means unsorted. Equal neighbours count as sorted.
		Comparable<T> lower = null;
		for (T elem : arr) {
			Comparable<T> higher = elem;
			if (lower != null) {
				if ((higher == null) || (higher.compareTo((T)lower) < 0)) {
					return false;
				}
			}
			lower = higher;
		}
		return true;
	}

}
