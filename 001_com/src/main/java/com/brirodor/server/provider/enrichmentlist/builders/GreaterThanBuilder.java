package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;

import java.util.NavigableMap;

/**
 * Enrichment List Builder for greater than
 *
 */
class GreaterThanBuilder extends AbstractCompositeEnrichmentListBuilder {

    /**
     * Parses the single search field; stored and searched keys both go through it, so they compare
     * as the same type.
     */
    private final KeyParser<?> mKeyParser;
    private final boolean mInclusive;

    /**
     * Constructor
     *
     * @param setBuilder
     *            set enrichment list builder for the next level
     * @param field
     *            search field name
     * @param keyParser
     *            search key validator/processor
     * @param inclusive
     *            if the search will include the range boundary
     */
    GreaterThanBuilder(final EnrichmentListBuilder setBuilder,
            final String field, final KeyParser<?> keyParser,
            final boolean inclusive) {
        // The same single field serves read-only and persistent keys, so both read the same input
        // position.
        super(setBuilder, new String[] { field }, new String[] { field });
        mKeyParser = keyParser;
        mInclusive = inclusive;
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.builders.AbstractCompositeEnrichmentListBuilder#createList(int)
     */
    @Override
    protected GreaterThanList createList(final int listSize) {
        // listSize is not used; the sorted list is built without a size hint.
        return new GreaterThanList(mInclusive);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createReadOnlyKey(java.lang.String[])
     */
    @Override
    public Key createReadOnlyKey(final String... key)
            throws EnrichmentListException {
        // This level's value comes from the parsed field, and the remaining levels come from the
        // child builder.
        return new SimpleKey(mKeyParser.parse(key[mReadOnlyKeyIndex]), mChildBuilder.createReadOnlyKey(key));
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createPersistentKey(java.lang.String[])
     */
    @Override
    public Key createPersistentKey(final String... key)
            throws EnrichmentListException {
        return new SimpleKey(mKeyParser.parse(key[mPersistentKeyIndex]), mChildBuilder.createPersistentKey(key));
    }

    /**
     * Enrichment List Implementation
     *
     */
    static class GreaterThanList extends SortedEnrichmentList {

        private final boolean mInclusive;

        /**
         * Constructor
         *
         * @param inclusive
         *            check value boundary included
         */
        GreaterThanList(final boolean inclusive) {
            mInclusive = inclusive;
        }

        /* (non-Javadoc)
         * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentList#get(com.brirodor.server.provider.enrichmentlist.core.Key)
         */
        @Override
        public String[] get(final Key keys) {
            if (keys == null) {
                return null;
            }

            String[] value = null;
            final Comparable<?> key  = keys.getValue();
            final Key  child = keys.getChild();
            // A null search value skips the range lookup and can only match through the null-keyed
            // list.
            if (key != null) {
                try {
                    // headMap keeps stored keys below the search key, or equal to it when
                    // inclusive. With stored 10, 20, 30 and a search of 20, exclusive gives {10}
                    // and inclusive gives {10, 20}.
                    final NavigableMap<Comparable<?>, EnrichmentList> map = mMap.headMap(key, mInclusive);
                    if (map != null && !map.isEmpty()) {
                        // Every stored bound the value exceeds is searched for the child key
                        // together.
                        value = new EnrichmentListCollection(map.descendingMap().values()).get(child);
                    }
                } catch (final IllegalArgumentException e) {
                    // ignore
                }
            }

            // if the value is null and we have a null keyed enrichment list, use it
            if (value == null && mNullKeyList != null) {
                value = mNullKeyList.get(child);
            }
            return value;
        }
    }
}
