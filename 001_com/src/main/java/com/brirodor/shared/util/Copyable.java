package com.brirodor.shared.util;

/**
 * Implementing interface for objects that can copy themselves.
 */
public interface Copyable<T> extends Cloneable {
	
	/**
	 * Copies the current instance into a new instance of the implementing class.
	 * 
	 * @return An instance equal to the current one, but not sharing the same internal state.<br>
	 *         Any changes on the return value should not or even cannot have an impact to the
	 *         state of the current instance and vice versa.
	 * @throws CopyException if an unsuccessful copy occurs.
	 */
	T copy() throws CopyException;
	
}
