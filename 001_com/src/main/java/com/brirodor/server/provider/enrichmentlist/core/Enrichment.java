package com.brirodor.server.provider.enrichmentlist.core;

import com.brirodor.shared.comparator.CompareUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Class representing a single enrichment.
 *
 */
public class Enrichment {

	private final String mKeys[];
	private final String mValues[];

	/**
	 *
	 * Creates a new instance.
	 *
	 * @param keys sorted keys.
	 * @param values values corresponding to the given keys.
	 */
	public Enrichment( final String[] keys, final String[] values ) {
		// get relies on binarySearch, so keys must be sorted. These checks run only when
		// assertions are enabled.
		assert keys.length == values.length;
		assert CompareUtils.isSorted(keys);
		// The arrays are stored without copying, so later changes by the caller show through get,
		// getKeys and getValues.
		mKeys = keys;
		mValues = values;
	}

	/**
	 *
	 * Gets a value given its key.
	 *
	 * @param key the key whose value we want to retrieve.
	 * @return the associated value or null if no such key exists.
	 */
	public String get( final String key ) {
		// A negative index means the key is absent. With unsorted keys the result is undefined.
		final int i = Arrays.binarySearch(mKeys, key);
		return i >= 0 ? mValues[i] : null;
	}

	/**
	 *
	 * Returns this object's keys. The returned array is sorted and is used as
	 * backing array for this object so do not modify it.
	 *
	 * @return this object's keys.
	 */
	public String[] getKeys() {
		return mKeys;
	}

	/**
	 *
	 * Returns this object's values. The returned array is used as backing array
	 * for this object so do not modify it. The {i}th item matches the i{th}
	 * item from the array returned by {@link #getKeys()}.
	 *
	 * @return this object's values.
	 */
	public String[] getValues(){
		return mValues;
	}

	/**
	 * Returns a map representation of this object.
	 *
	 * @return this object as a map.
	 */
	public Map<String, Object> toMap() {
		final int size = mKeys.length;
		// Capacity equals the key count with load factor 1, so filling the map never rehashes.
		final Map<String, Object> map = new HashMap<String, Object>(size, 1f);
		for (int i = 0; i < size; ++i)
			map.put(mKeys[i], mValues[i]);
		return map;
	}

}
