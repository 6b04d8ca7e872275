/*
 * Scopes records by a valid-until timestamp. Stored keys are parsed from the valid-until field,
 * and lookups use the normalized current time with no event field read. The list type is a
 * LessThanList that matches equal values and drops already-expired entries while it is being
 * filled.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;


class ValidUntilBuilder extends AbstractCompositeEnrichmentListBuilder {


	private final KeyParser<Long> mKeyParser;

	ValidUntilBuilder(final EnrichmentListBuilder delegate, final String validUntilField, final KeyParser<Long> keyParser) {
		// No read-only fields are needed, because the lookup value comes from the clock.
		super(delegate, new String[0], new String[] {validUntilField});
		mKeyParser = keyParser;
	}

	@Override
	protected ValidUntilList createList(final int size) {
		return new ValidUntilList();
	}

	@Override
	public Key createReadOnlyKey(final String... event) throws EnrichmentListException {
		final Long value = mKeyParser.normalize(System.currentTimeMillis());
		final Key child = mChildBuilder.createReadOnlyKey(event);
		return new SimpleKey(value, child);
	}

	@Override
	public Key createPersistentKey(final String... event) throws EnrichmentListException {
		return new SimpleKey(mKeyParser.parse(event[mPersistentKeyIndex]), mChildBuilder.createPersistentKey(event));
	}

	/**
	 * LessThanList with equal matches enabled, whose addChild filters entries by the time at which
	 * they are added.
	 */
	static class ValidUntilList extends LessThanBuilder.LessThanList {

		ValidUntilList() {
			//we need a LessThanList that matches validUntil entries with equal values
			super(true);
		}

		@Override
		public void addChild(final Comparable<?> key, final EnrichmentList list) {
			// Skip entries that have already expired.
			if (!this.isValidPersistentKey(key)) {
				return;
			}
			// A null key has no valid-until limit. It becomes the null-key list, and only one such
			// list is expected.
			if (key != null)
				mMap.put(key, list);
			else {
				assert mNullKeyList == null;
				mNullKeyList = list;
			}
		}

		private boolean isValidPersistentKey(final Comparable<?> key) {
			// If it is still valid, return true
			if (key == null) {
				return true;
			}

			// Keys are cast to Long, which holds because the parser yields Long values. The
			// comparison uses the raw current millis, without normalizing it.
			return ((Long) key) >= System.currentTimeMillis();
		}
	}

}
