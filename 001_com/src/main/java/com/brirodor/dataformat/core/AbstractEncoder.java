package com.brirodor.dataformat.core;

public abstract class AbstractEncoder<T> implements Encoder<T> {

	/**
	 * This is a shallow clone. Subclasses with mutable state override it so the copy gets its own
	 * state.
	 */
	public AbstractEncoder<T> copy() {
		try {
			return (AbstractEncoder<T>) clone();
		} catch (CloneNotSupportedException e) {
			// this should never happen as long as this class is Cloneable.
			throw new RuntimeException(e.getMessage());
		}
	}
	
}
