package com.brirodor.shared.configuration;

/**
 * Implementations may report a change that did not happen, but must never return false when the
 * contents actually changed.
 */
public
interface Resource
{
	/**
	 * Return true when the resource is modified (may be imprecise to avoid high time consumption).
	 * Precise results means that the method returns true only when the contents of the resource have actually changed.
	 * Imprecise results means that the method may return true even when the contents of the resource are unchanged as long
	 * as it never returns false when the contents have changed.
	 * @param config  the current configuration.
	 */
	public
	boolean isModified(Configuration config);
}
