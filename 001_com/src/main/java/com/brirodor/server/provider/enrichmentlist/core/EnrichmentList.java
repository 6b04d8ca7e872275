package com.brirodor.server.provider.enrichmentlist.core;

/**
 *
 * Base interface for enrichment lists.
 *
 */
public interface EnrichmentList {

	/**
	 *
	 * If a match is found for this list then it returns the matching enriching
	 * values.
	 *
	 * @param key the lookup key.
	 * @return the matched values.
	 */
	public String[] get(final Key key);

	/**
	 *
	 * Returns the number of items currently stored in the list.
	 *
	 * @return the count of items in the list.
	 */
	public int size();

}
