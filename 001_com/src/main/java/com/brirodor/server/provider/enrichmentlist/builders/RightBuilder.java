/*
 * Builds lookup keys from the trailing characters of a single event field, so that records are
 * matched on a fixed-length suffix. Both the read-only and the persistent key parse the same
 * field, keep at most the last mLength characters, and place the child builder's key underneath.
 * Entries are stored in a hash-backed SimpleEnrichmentList. The child key is built before this
 * layer's value, because it is passed in as an argument.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;

class RightBuilder extends AbstractCompositeEnrichmentListBuilder {


	private final KeyParser<String> mKeyParser;
	private final int mLength;

	RightBuilder(final EnrichmentListBuilder delegate, final String field,
	             final int length, final KeyParser<String> keyParser
	) {
		super(delegate, new String[] {field}, new String[] {field});
		mKeyParser = keyParser;
		mLength = length;
	}

	@Override
	protected SimpleEnrichmentList createList(final int size) {
		return new SimpleEnrichmentList(size);
	}

	@Override
	public Key createReadOnlyKey(final String... event) throws EnrichmentListException {
		return createKey(event, mReadOnlyKeyIndex, mChildBuilder.createReadOnlyKey(event));
	}

	@Override
	public Key createPersistentKey(final String... event) throws EnrichmentListException {
		return createKey(event, mPersistentKeyIndex, mChildBuilder.createPersistentKey(event));
	}

	private Key createKey(final String[] event, final int index, final Key child) throws EnrichmentListException {
		final String temp = mKeyParser.parse(event[index]);
		// A null parse result still yields a key, with a null value, so the lookup can fall back
		// to the null-key list.
		if (temp == null)
			return new SimpleKey(null, child);
		final int len = temp.length();
		// Keeps the suffix. With mLength 3, "12345" becomes "345", while "12" is kept whole.
		final String value = len > mLength ? temp.substring(len - mLength, len) : temp;
		return new SimpleKey(value, child);
	}


}
