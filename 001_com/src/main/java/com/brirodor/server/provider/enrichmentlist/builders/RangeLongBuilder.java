/*
 * Builds one level of a nested key whose values are intervals of longs. A persistent key parses
 * two neighbouring fields into a RangeLong. A read-only key makes a single-point range from one
 * parsed value. Because RangeLong treats overlapping ranges as equal, a sorted list can find the
 * stored interval that holds a searched number. The child of every key comes from the next-level
 * builder.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;

/**
 * Long type based Range Builder.
 *
 */
class RangeLongBuilder extends AbstractCompositeEnrichmentListBuilder {

    /** Range Long Key Parser    */
    private final KeyParser<Long> mKeyParser;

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
    RangeLongBuilder(final EnrichmentListBuilder setBuilder, final String min,
            final String max, final KeyParser<Long> keyParser) {
        // For lookups the field list holds one combined name such as "Range(a,b)". For stored
        // entries it holds the two bound names, min then max.
        super(setBuilder, new String[] { "Range(" + min + "," + max + ")" },
                new String[] { min, max } );
        mKeyParser = keyParser;
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.builders.AbstractCompositeEnrichmentListBuilder#createList(int)
     */
    @Override
    protected SortedEnrichmentList createList(final int listSize) {
        // Only a sorted list can use RangeLong ordering to match points against intervals;
        // listSize is unused.
        return new SortedEnrichmentList();
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createReadOnlyKey(java.lang.String[])
     */
    @Override
    public Key createReadOnlyKey(final String... key)
            throws EnrichmentListException {
        final Long value = mKeyParser.parse(key[mReadOnlyKeyIndex]);
        // When no search value parses, the key value is null, since RangeLong requires both
        // bounds.
        final RangeLong name = value == null ? null : new RangeLong(value, value);
        final Key child = mChildBuilder.createReadOnlyKey(key);
        return new SimpleKey(name, child);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createPersistentKey(java.lang.String[])
     */
    @Override
    public Key createPersistentKey(final String... key)
            throws EnrichmentListException {
        final Long min = mKeyParser.parse(key[mPersistentKeyIndex]);
        // The max bound sits one position after the min bound in the input array.
        final Long max = mKeyParser.parse(key[mPersistentKeyIndex + 1]);
        RangeLong name = null;
        try {
            // Two null bounds store a null key value. One null bound, or min above max such as 10
            // and 4, makes the constructor throw.
            name = (min == null && max == null) ? null : new RangeLong(min, max);
        } catch (final IllegalArgumentException e) {
            // Reports the unparsed input strings so the bad pair can be found in the source data.
            throw new EnrichmentListException("invalid range: [" +
                    key[mPersistentKeyIndex] + ", " + key[mPersistentKeyIndex + 1] + "]");
        }

        // The next level's key is only built once the range is known to be valid.
        final Key child = mChildBuilder.createPersistentKey(key);
        return new SimpleKey(name, child);
    }

    /**
     * Range of {@code long} values.
     */
    static class RangeLong implements Comparable<RangeLong> {

        /** min, max.     */
        private final long mMin, mMax;

        /**
         * Constructor.
         *
         * @param min
         *            range minimum
         * @param max
         *            range maximum
         */
        RangeLong(final Long min, final Long max) throws IllegalArgumentException {

            // The nulls are rejected before the bounds are unboxed into the primitive fields.
            if (min == null || max == null) {
                throw new IllegalArgumentException();
            }
            mMin = min.longValue();
            // Unboxed automatically; it cannot be null at this point.
            mMax = max;
            if (mMin > mMax) {
                throw new IllegalArgumentException();
            }
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(final RangeLong range) {
            // Overlap compares as 0. [1,3] against [4,8] gives -1, [1,4] against [4,8] gives 0,
            // and [9,12] against [4,8] gives 1.
            if (mMax < range.mMin) {
                return -1;
            } else if (mMin > range.mMax) {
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
        public boolean equals(final Object obj) {
            // Equality is overlap and is limited to other RangeLong instances.
            return obj instanceof RangeLong && compareTo((RangeLong) obj) == 0;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            int result = 17;
            // Each long is folded to an int by XOR of its high and low halves, as Long.hashCode
            // does, with min first.
            result = 31 * result + (int)(mMin ^ (mMin >>> 32));
            result = 31 * result + (int)(mMax ^ (mMax >>> 32));
            return result;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Renders the range as [min,max], for example [4,8].
            final StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(mMin);
            sb.append(",");
            sb.append(mMax);
            sb.append("]");
            return sb.toString();
        }
    }
}
