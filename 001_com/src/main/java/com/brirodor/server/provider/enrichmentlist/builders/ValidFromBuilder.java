/*
 * Scopes records by a valid-from timestamp. Stored keys come from parsing the valid-from field.
 * Lookups take no field from the event and use the normalized current time instead.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;

class ValidFromBuilder extends AbstractCompositeEnrichmentListBuilder {


	private final KeyParser<Long> mKeyParser;

	ValidFromBuilder(final EnrichmentListBuilder delegate, final String validFromField, final KeyParser<Long> keyParser) {
		// The read-only field list is empty, because lookups read the clock and no event field.
		super(delegate, new String[0], new String[] {validFromField});
		mKeyParser = keyParser;
	}

	/**
	 * Lists are GreaterThanLists built with the flag true, so an entry whose valid-from equals the
	 * normalized lookup time still matches.
	 */
	@Override
	protected GreaterThanBuilder.GreaterThanList createList(final int size) {
		//we need a GreaterThanList that matches validFrom entries with equal values
		return new GreaterThanBuilder.GreaterThanList(true);
	}

	@Override
	public Key createReadOnlyKey(final String... event) throws EnrichmentListException {
		// The clock is normalized so it compares on the same scale as the parsed stored values.
		final Long value = mKeyParser.normalize(System.currentTimeMillis());
		final Key child = mChildBuilder.createReadOnlyKey(event);
		return new SimpleKey(value, child);
	}

	@Override
	public Key createPersistentKey(final String... event) throws EnrichmentListException {
		return new SimpleKey(mKeyParser.parse(event[mPersistentKeyIndex]), mChildBuilder.createPersistentKey(event));
	}



}
