package com.brirodor.server.provider.enrichmentlist.core;

/**
 * Exception thrown when an item is being added to an enrichment list
 * configured to accept unique items only, but another item already
 * exists covering the same scope.
 *
 * For entries matching against intervals (with a from and to field)
 * this also means that we reject any entry that overlaps against an
 * existing range, not just exact matches.
 *
 */
public class EnrichmentListDuplicateException extends EnrichmentListException {

	/**
	 * This is the record already in the list, not the one being rejected. The array is held as
	 * given.
	 */
	private final String[] mOriginalRecord;

	/**
	 * The message describes the conflict. originalRecord is the existing record that blocked the
	 * add.
	 */
	public EnrichmentListDuplicateException(final String message, final String[] originalRecord) {
		super(message);
		mOriginalRecord = originalRecord;
	}

	/**
	 * An array containing the original record (i.e. the one that was already in the {@link EnrichmentList}
	 * when the one causing the {@link EnrichmentListDuplicateException} was processed).
	 */
	public String[] getOriginalRecord() {
		return this.mOriginalRecord;
	}

}
