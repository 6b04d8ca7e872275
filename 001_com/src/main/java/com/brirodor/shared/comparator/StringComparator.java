package com.brirodor.shared.comparator;

import java.util.Comparator;

/**
 * A <code>Comparator</code> of <code>String</code> that
 * performs a binary compare.
 */
public class StringComparator extends SimpleComparator<String> {

	private static final Comparator<String> sInstance = new StringComparator();


	/**
	 * Shared instance with no state; orders by String.compareTo with nulls first.
	 */
	public static Comparator<String> getInstance() {
		return sInstance;
	}


	private StringComparator() {}

}
