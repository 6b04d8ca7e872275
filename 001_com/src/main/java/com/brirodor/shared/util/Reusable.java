package com.brirodor.shared.util;

import com.elsatra.terminatable.Terminatable;

/**
 * Implementing interface for objects that can copy themselves and recycle themselves.
 */
public interface Reusable<T> extends Copyable<T>, Terminatable {
	
}
