/*
 * Builds one level of a nested key whose values are intervals over any comparable type. A
 * persistent key reads two input fields as the bounds and stores a Range. A read-only key wraps
 * the single search value in a point range [v,v]. Range ordering treats overlapping ranges as
 * equal, so in the sorted list a point range compares equal to a stored range that contains it.
 * The next-level builder supplies each key's child.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;

/**
 * Enrichment List Builder for Range.
 *
 * @param <T>
 *            search value type
 */
class RangeBuilder<T extends Comparable<T>> extends AbstractCompositeEnrichmentListBuilder {

    /** key parser. */
    private final KeyParser<T> mKeyParser;

    /**
     * Constructor.
     *
     * @param setBuilder
     *            An enrichment list builder for the next level
     * @param min
     *            minimum value name
     * @param max
     *            maximum value name
     * @param keyParser
     *            key validator/processor
     */
    RangeBuilder(final EnrichmentListBuilder setBuilder, final String min,
            final String max, final KeyParser<T> keyParser) {
        // Lookups use one synthetic field name built from both bounds, so min "lo" and max "hi"
        // give "Range(lo,hi)". Stored entries read the two bound fields in order, min then max.
        super(setBuilder, new String[] { "Range(" + min + "," + max + ")" },
                new String[] { min, max } );
        mKeyParser = keyParser;
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.builders.AbstractCompositeEnrichmentListBuilder#createList(int)
     */
    @Override
    protected SortedEnrichmentList createList(final int listSize) {
        // Lookups depend on Range ordering rather than on hashing, so a sorted list is used;
        // listSize plays no part.
        return new SortedEnrichmentList();
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createReadOnlyKey(java.lang.String[])
     */
    @Override
    public Key createReadOnlyKey(final String... key)
            throws EnrichmentListException {
        final T value = mKeyParser.parse(key[mReadOnlyKeyIndex]);
        // A missing search value becomes a null key value, because Range rejects null bounds.
        final Range<T> name = value == null ? null : new Range<T>(value, value);
        final Key child = mChildBuilder.createReadOnlyKey(key);
        return new SimpleKey(name, child);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createPersistentKey(java.lang.String[])
     */
    @Override
    public Key createPersistentKey(final String... key)
            throws EnrichmentListException {
        final T min = mKeyParser.parse(key[mPersistentKeyIndex]);
        // The max bound is read from the position right after the min bound.
        final T max = mKeyParser.parse(key[mPersistentKeyIndex + 1]);
        Range<T> name = null;
        try {
            // Both bounds null stores an entry with no range key. A single null bound makes the
            // constructor throw, and so does min above max: bounds 5 and 3 are rejected.
            name = (min == null && max == null) ? null : new Range<T>(min, max);
        } catch (final IllegalArgumentException e) {
            // The message quotes the raw input strings rather than the parsed values.
            throw new EnrichmentListException("invalid range: [" +
                    key[mPersistentKeyIndex] + ", " + key[mPersistentKeyIndex + 1] + "]");
        }

        // The child key is built only after the range has been checked, so a bad range fails
        // before the next level is touched.
        final Key child = mChildBuilder.createPersistentKey(key);
        return new SimpleKey(name, child);
    }

    /**
     * A range.
     *
     * @param <T>
     *            boundary value type
     */
    static class Range<T extends Comparable<T>> implements Comparable<Range<T>> {

        /**
         * Neither bound is ever null, and min never exceeds max.
         */
        private final T mMin;
        private final T mMax;

        /**
         * Constructor.
         *
         * @param min
         *            range minimum
         * @param max
         *            range maximum
         */
        Range(final T min, final T max) throws IllegalArgumentException {
            // Equal bounds are allowed, so Range(5, 5) is the point form used by lookups.
            if (min == null || max == null || min.compareTo(max) > 0) {
                throw new IllegalArgumentException();
            }
            mMin = min;
            mMax = max;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(final Range<T> range) {
            // Overlap counts as equal. [1,5] against [6,9] gives -1. [1,5] against [5,9] gives 0
            // because they share 5. [7,9] against [1,5] gives 1.
            if (mMax.compareTo(range.mMin) < 0) {
                return -1;
            } else if (mMin.compareTo(range.mMax) > 0) {
                return 1;
            } else {
                return 0;
            }
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            // Accepts an object of this class or a subclass, and equality then means overlap, as
            // in compareTo.
            if (!(this.getClass().isAssignableFrom(obj.getClass()))) {
                return false;
            }
            return compareTo((Range<T>) obj) == 0;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            int result = 17;
            // Mixes max first, then min, into the usual 17/31 accumulator.
            result = 31 * result + mMax.hashCode();
            result = 31 * result + mMin.hashCode();
            return result;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // Formats the range as [min,max], for example [1,5].
            sb.append("[");
            sb.append(mMin);
            sb.append(",");
            sb.append(mMax);
            sb.append("]");
            return sb.toString();
        }
    }
}
