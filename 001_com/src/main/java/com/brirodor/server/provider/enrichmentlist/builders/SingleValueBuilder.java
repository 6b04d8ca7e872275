/*
 * Leaf builder at the bottom of a builder chain, whose lists hold one record each and ignore the
 * key. It needs no key fields, and both key kinds are null. add stores the values on the first
 * call and rejects any later call. One shared instance serves every chain, because the builder
 * holds no state of its own.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListDuplicateException;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;

import java.util.Arrays;

/**
 *
 * Builder that accepts only a single record. An exception
 * is thrown if more than 1 is added.
 *
 */
class SingleValueBuilder implements EnrichmentListBuilder {

	/**
	 * A single stateless instance is shared by every caller of getInstance.
	 */
	private static final EnrichmentListBuilder sInstance = new SingleValueBuilder();

	static EnrichmentListBuilder getInstance() {
		return sInstance;
	}

	private SingleValueBuilder() {
		//no public instances
	}

	@Override
	public EnrichmentList createList() {
		return new SingleValueList();
	}

	/**
	 * A single-record list has no links into other lists, so the same object is returned
	 * unchanged.
	 */
	@Override
	public EnrichmentList cleanCopy(EnrichmentList builtList) {
		//nothing to do as the list is already clean
		return builtList;
	}

	private static final String[] EMPTY_ARRAY = new String[0];

	@Override
	public String[] getAllReadOnlyKeyFields() {
		return EMPTY_ARRAY;
	}

	@Override
	public String[] getAllPersistentKeyFields() {
		return EMPTY_ARRAY;
	}

	/**
	 * Returns null because a single-value list matches regardless of the key it receives.
	 */
	@Override
	public Key createReadOnlyKey(final String... event) throws EnrichmentListException {
		return null;
	}

	@Override
	public Key createPersistentKey(final String... event) throws EnrichmentListException {
		return null;
	}

	@Override
	public void add(final EnrichmentList list, final Key key, final String[] values) throws EnrichmentListException {
		final SingleValueList target = (SingleValueList) list;
		// A second add on the same list throws a duplicate exception. The exception carries the
		// record that was stored first.
		if (target.mValue != null)
			throw new EnrichmentListDuplicateException(
					"there is already a record matching "
							+ "the same conditions or with overlapping ranges"
					, target.mValue
			);
		target.mValue = values;
	}

	/**
	 * List holding at most one record. Until add sets it, get returns null.
	 */
	static class SingleValueList implements EnrichmentList {

		private String[] mValue;

		SingleValueList() {
			//invoked by builder instance
		}

		SingleValueList(final String[] value) {
			mValue = value;
		}

		@Override
		public String[] get(final Key key) {
			//ignore whatever key we receive.
			return mValue;
		}

		/**
		 * size reports 1 even before any record is added.
		 */
		@Override
		public int size() {
			//just 1
			return 1;
		}

		@Override
		public String toString() {
			return Arrays.toString(mValue);
		}

	}

}
