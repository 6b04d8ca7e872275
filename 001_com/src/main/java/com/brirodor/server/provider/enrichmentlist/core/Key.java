package com.brirodor.server.provider.enrichmentlist.core;

/**
 *
 * Interface modelling a key that can be used to retrieve/store
 * entries from/to an {@link EnrichmentList}.
 *
 */
public interface Key {

	/**
	 * Gets the immediate (i.e. not {@link #getChild() child} key) value of this key.
	 *
	 * @return	the immediate value of this key.
	 */
	public Comparable<?> getValue();

	/**
	 * If this key is composed by hierachical elements then this method returns
	 * the {@link Key key representing the child element}.
	 *
	 * @return	the child key (if any) or null if there is no more child keys in the hierarchy.
	 */
	public Key getChild();

}
