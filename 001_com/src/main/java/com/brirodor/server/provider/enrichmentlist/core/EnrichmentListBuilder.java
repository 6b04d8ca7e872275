package com.brirodor.server.provider.enrichmentlist.core;

/**
 *
 * Base interface for enrichment list builders. The semantic
 * of a builder is such that it builds lists that store hierarchical (scoped)
 * information. Enrichment lists are built in layers. All parts excepting the
 * keys field(s) define their scope, whereas the key field(s) are used to
 * find individual items within that scope.
 *
 * It is clear that with the ability to define different scopes this can result
 * in an enormous amount of different lists created. To keep the number of lists
 * manageable, if it is possible to derive a list from an existing list without
 * altering any element contents and without adding/removing elements then the
 * newly created list may just be a view on top of the previous one.
 *
 * The idea of this design is that it should be possible to split all the
 * possible fields into sub-collections and have a single providers that can
 * accept a new incoming record and update one or more of these lists by
 * finding any list that has a scope within which the new record falls.
 *
 * Being a layered design, there should be a way to specify an ordered set of
 * layers which gives priority to conditions when finding the list that provides
 * the item we are looking for.
 *
 * It is up to whoever uses this module to provide the best ordering that results
 * in the optimal number of cases being enriched.
 *
 */
public interface EnrichmentListBuilder {

	/**
	 *
	 * Creates a new instance of {@link EnrichmentList}.
	 *
	 * @return a new empty list.
	 */
	public EnrichmentList createList();

	/**
	 * Creates a 'copy' to the input list. This new list must not be linked to
	 * the input list.
	 *
	 * @param builtList	the "injected" link.
	 * @return			a new EnrichmentList instance with the same lookup capabilities.
	 */
	public EnrichmentList cleanCopy(EnrichmentList builtList);

	/**
	 * Returns the connector names that are needed in order to
	 * compose the {@link Key} instances needed by all builders in this
	 * builder's chain.
	 *
	 * @return an unordered combination of all the connectors on all builders in this builder's chain.
	 */
	public String[] getAllReadOnlyKeyFields();

	/**
	 * Returns the connector names that are needed in order to
	 * compose the {@link Key} instances needed for persisting
	 * entries added by all builders in this builder's chain.
	 *
	 * @return an unordered combination of all the connectors on all builders in this builder's chain.
	 */
	public String[] getAllPersistentKeyFields();

	/**
	 * Creates a readonly {@link Key} instance that can then be
	 * used to {@link EnrichmentList#get(Key) search} an {@link EnrichmentList}
	 * created by this builder.
	 *
	 * @param event	the event being searched for against lists built by this builder.
	 * @return the lookup key.
	 * @throws EnrichmentListException
	 */
	public Key createReadOnlyKey(String... event) throws EnrichmentListException;

	/**
	 * Creates a persistent {@link Key} instance that can be
	 * used to {@link #add(EnrichmentList, Key, String[]) add entries} to an
	 * {@link EnrichmentList}.
	 *
	 * @param event	the import record being inserted into lists created by this builder.
	 * @return the lookup key.
	 * @throws EnrichmentListException
	 */
	public Key createPersistentKey(String... event) throws EnrichmentListException;

	/**
	 *
	 * Adds a new entry to the given EnrichmentList that was created by this
	 * instance.
	 *
	 * @param list a list created by this instance.
	 * @param key the key generated from all older builders in this instance's chain.
	 * @param values the values to store in this entry.
	 *
	 * @throws EnrichmentListException
	 */
	public void add(EnrichmentList list, Key key, String[] values) throws EnrichmentListException;

}
