/*
 * Provides one shared comparator that orders strings ignoring case, with null sorting before any
 * non-null string and two nulls comparing equal.
 */
package com.brirodor.shared.comparator;

import java.util.Comparator;

/**
 * A <code>Comparator</code> of <code>String</code> that
 * performs a case-insensitive compare.
 */
public class CaseInsensitiveStringComparator implements Comparator<String> {

	private static final Comparator<String> sInstance = new CaseInsensitiveStringComparator();


	public static Comparator<String> getInstance() {
		return sInstance;
	}


	private CaseInsensitiveStringComparator() {}


	@Override
	public int compare(String s1, String s2) {
		if (s1 != null) {
			if (s2 != null) {
				return s1.compareToIgnoreCase(s2);
			}
			return 1;
		}
		// Reached only when s1 is null: -1 if s2 is present, else 0.
		return (s2 != null) ? -1 : 0;
	}

}
