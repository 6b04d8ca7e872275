package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;
import com.brirodor.shared.util.StringArray;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Enrichment List Builder for equal not
 *
 */
class NotBuilder extends AbstractCompositeEnrichmentListBuilder {

    private final KeyParser<String> mKeyParser;

    /**
     * Constructor
     *
     * @param setBuilder
     *            next level set enrichment list builder
     * @param fields
     *            array of search field names
     * @param keyParser
     *            key validator/processor
     */
    NotBuilder(final EnrichmentListBuilder setBuilder,
            final String[] fields, final KeyParser<String> keyParser) {
        // Read-only and persistent keys use the same fields, so both read the same consecutive
        // input positions.
        super(setBuilder, fields, fields);
        mKeyParser = keyParser;
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.builders.AbstractCompositeEnrichmentListBuilder#createList(int)
     */
    @Override
    protected NotList createList(final int listSize) {
        return new NotList(listSize);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createReadOnlyKey(java.lang.String[])
     */
    @Override
    public Key createReadOnlyKey(final String... key)
            throws EnrichmentListException {
        return createKey(key, mReadOnlyKeyFields, mReadOnlyKeyIndex,
                mChildBuilder.createReadOnlyKey(key));
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createPersistentKey(java.lang.String[])
     */
    @Override
    public Key createPersistentKey(final String... key)
            throws EnrichmentListException {
        return createKey(key, mPersistentKeyFields, mPersistentKeyIndex,
                mChildBuilder.createPersistentKey(key));
    }

    /**
     * Create Not search key
     *
     * @param key
     *            key value
     * @param fields
     *            field name array
     * @param index
     *            start search key index
     * @param child
     *            child key
     * @return search key
     */
    private Key createKey(final String[] key, final String[] fields,
            final int index, final Key child) throws EnrichmentListException {

        // With a single field the plain parsed value is the key, so it compares as that value and
        // not as an array.
        if (fields.length == 1) { // single field: plain parsed value as key
            return new SimpleKey(mKeyParser.parse(key[index]), child);
        } else {
            final int size = fields.length;
            final String[] values = new String[size];
            // Fields are read from consecutive positions starting at index. With two fields and
            // index 2, the key uses key[2] and key[3].
            for (int i = 0; i < size; i++) {
                values[i] = mKeyParser.parse(key[index + i]);
            }
            // The StringArray wraps the values so several fields form one composite key.
            return new SimpleKey(new StringArray(values), child);
        }
    }

    /**
     * Enrichment List Implementation.
     *
     */
    static class NotList extends SimpleEnrichmentList {

        NotList(final int size) {
            super(size);
        }

        /* (non-Javadoc)
         * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentList#get(com.brirodor.server.provider.enrichmentlist.core.Key)
         */
        @Override
        public String[] get(final Key keys) {
            if (keys == null) {
                return null;
            }

            final Comparable<?> key = keys.getValue();
            final Key child = keys.getChild();
            // The entry stored under the search key is the one to exclude.
            final EnrichmentList value = mMap.get(key);
            // If the search key is not stored, every entry qualifies and none is filtered out.
            final Collection<EnrichmentList> values = value == null ? mMap.values() :
                new FilterCollection<EnrichmentList>(mMap.values(), value);
            // All remaining entries are searched for the child key.
            String[] ret = new EnrichmentListCollection(values).get(child);

            // if the value is null and we have a null keyed enrichment list, use it
            if (ret == null && mNullKeyList != null) {
                ret = mNullKeyList.get(child);
            }
            return ret;
        }
    }

    /**
     * Collection that filters out the specified element.
     *
     * @param <E>
     *            collection entry type
     */
    private static class FilterCollection<E> extends AbstractCollection<E> {

        private final Collection<E> mCollection;
        private final E mExcluded;
        /**
         * The first iterator is cached and returned on every call, so this collection supports a
         * single pass.
         */
        private Iterator<E> mIterator;

        /**
         * The excluded element must be non-null, because the iterator calls equals on it.
         */
        private FilterCollection(final Collection<E> coll, final E excluded) {
            mCollection = coll;
            mExcluded = excluded;
        }

        @Override
        public Iterator<E> iterator() {
            if (mIterator == null) {
                mIterator = new FilterIterator<E>(mCollection.iterator(), mExcluded);
            }
            return mIterator;
        }

        @Override
        public int size() {
            // size subtracts one only when the excluded element is present.
            return mCollection.contains(mExcluded) ?
                    mCollection.size() - 1: mCollection.size();
        }
    }

    /**
     * Iterator that filters out the specified element.
     *
     * @param <E>
     *            iteration type
     */
    private static class FilterIterator<E> implements Iterator<E> {

        private final Iterator<E> mIterator;
        private final E mExcluded;
        private E mPushBackValue;

        private FilterIterator(final Iterator<E> iter, final E excluded) {
            mIterator = iter;
            mExcluded = excluded;
        }

        @Override
        public boolean hasNext() {
            // hasNext fetches the next element ahead of time; a non-null pushed-back value is the
            // element next will return.
            if (mPushBackValue != null) {
                return true;
            }
            while (mIterator.hasNext()) {
                final E value = mIterator.next();
                // Elements equal to the excluded one are skipped while looking ahead.
                if (!mExcluded.equals(value)) {
                    mPushBackValue = value;
                    return true;
                }
            }
            return false;
        }

        /**
         * @return Object the next element in the iteration.
         */
        @Override
        public E next() {
            // Returns the value fetched by hasNext, which keeps the two calls in step.
            if (mPushBackValue != null) {
                final E value = mPushBackValue;
                mPushBackValue = null;
                return value;
            }
            E next = null;
            // Without a prior hasNext, excluded elements are skipped here. The underlying iterator
            // throws when none remain.
            while (mExcluded.equals(next = mIterator.next())) {
                // skip excluded elements
            }
            return next;
        }

        @Override
        public void remove() {
            mIterator.remove();
        }
    }
}
