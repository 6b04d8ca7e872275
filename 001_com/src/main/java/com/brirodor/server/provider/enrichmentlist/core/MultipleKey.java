package com.brirodor.server.provider.enrichmentlist.core;

import com.brirodor.shared.util.StringArray;

import java.util.Arrays;

/**
 * Class used to model the item that is used as lookup key against an
 * enrichment list. This will have a value that matches all given values, one
 * for each layer. A match will exist if any layer has a match.
 */

public class MultipleKey implements Key {

	/**
	 * Each value is a separate candidate for a lookup; a match on any one of them counts.
	 */
	private final String[] mValues;
	private final Key mChildKey;

	public MultipleKey(String[] values, Key child) {
		mValues = values;
		mChildKey = child;
	}

	/**
	 * Wraps the array in a new StringArray on every call. SimpleEnrichmentList instead looks up
	 * each entry of getValues.
	 */
	@Override
	public Comparable<?> getValue() {
		//Make a comparable out of this array
		return new StringArray(mValues);
	}

	@Override
	public Key getChild() {
		return mChildKey;
	}

	/**
	 * Returns the backing array itself, not a copy.
	 */
	public Comparable<?>[] getValues() {
		return mValues;
	}

	@Override
	public String toString() {
		return mChildKey == null ? Arrays.toString(mValues) : "{" + Arrays.toString(mValues) + "," + mChildKey + "}";
	}

}
