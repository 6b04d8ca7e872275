/*
 * Matches records whose stored field value is any suffix of the event's value. Persistent keys
 * store the full parsed value as a SimpleKey. Read-only keys hold every suffix of the parsed event
 * value in a MultipleKey. SimpleEnrichmentList.get then collects each stored list matching any of
 * those suffixes.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.MultipleKey;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;

class RightGenericBuilder extends AbstractCompositeEnrichmentListBuilder {


	private final KeyParser<String> mKeyParser;

	RightGenericBuilder(final EnrichmentListBuilder delegate, final String field, final KeyParser<String> keyParser) {
		super(delegate, new String[] {field}, new String[] {field});
		mKeyParser = keyParser;
	}

	@Override
	protected SimpleEnrichmentList createList(final int size) {
		return new SimpleEnrichmentList(size);
	}

	@Override
	public Key createReadOnlyKey(final String... event) throws EnrichmentListException {
		final Key child = mChildBuilder.createReadOnlyKey(event);
		final String temp = mKeyParser.parse(event[mReadOnlyKeyIndex]);
		// A null parse result gives a zero-length suffix array, so no stored value can match at
		// this layer.
		final int len = temp == null ? 0 : temp.length();
		final String [] values = new String[len];
		for (int i = 0; i < len; ++i) {
			// Suffixes grow from the end. For "abc" the values are "c", "bc" and "abc".
			values[i] = temp.substring(len - i - 1, len);
		}
		return new MultipleKey(values, child);
	}

	@Override
	public Key createPersistentKey(final String... event) throws EnrichmentListException {
		final Key child = mChildBuilder.createPersistentKey(event);
		final String value = mKeyParser.parse(event[mPersistentKeyIndex]);
		return new SimpleKey(value, child);

	}

}
