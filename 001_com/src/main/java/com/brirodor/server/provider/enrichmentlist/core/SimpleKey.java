/*
 * Immutable key node holding one comparable value, which may be null, and an optional child key.
 * Lists descend through this chain one layer at a time. toString nests it as "{value,child}".
 */
package com.brirodor.server.provider.enrichmentlist.core;

public class SimpleKey implements Key {

	private final Comparable<?> mValue;
	private final Key mChildKey;

	public SimpleKey(Comparable<?> value, Key child) {
		mValue = value;
		mChildKey = child;
	}

	@Override
	public Comparable<?> getValue() {
		return mValue;
	}

	@Override
	public Key getChild() {
		return mChildKey;
	}

	@Override
	public String toString() {
		return mChildKey == null ? String.valueOf(mValue) : "{" + mValue + "," + mChildKey + "}";
	}
}
