/*
 * Builds one level of a nested key whose values are intervals of doubles. Stored entries read two
 * fields as lower and upper bounds and keep them as a RangeDouble. A lookup turns its one value
 * into a zero-width range. RangeDouble orders two ranges as equal whenever they overlap, which
 * lets a sorted list match a search point to the stored interval holding it. Each key wraps the
 * key produced by the next-level builder as its child.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;

/**
 * Double type based Range Builder.
 *
 */
class RangeDoubleBuilder extends AbstractCompositeEnrichmentListBuilder {

    /** Range Double Key Parser    */
    private final KeyParser<Double> mKeyParser;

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
    RangeDoubleBuilder(final EnrichmentListBuilder setBuilder, final String min,
            final String max, final KeyParser<Double> keyParser) {
        // Lookups see a single synthetic field name made from both bound names. Stored entries
        // read the min field and then the max field.
        super(setBuilder, new String[] { "Range(" + min + "," + max + ")" },
                new String[] { min, max } );
        mKeyParser = keyParser;
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.builders.AbstractCompositeEnrichmentListBuilder#createList(int)
     */
    @Override
    protected SortedEnrichmentList createList(final int listSize) {
        // Matching relies on RangeDouble ordering, so the list must be sorted; the requested size
        // is ignored.
        return new SortedEnrichmentList();
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createReadOnlyKey(java.lang.String[])
     */
    @Override
    public Key createReadOnlyKey(final String... key)
            throws EnrichmentListException {
        final Double value = mKeyParser.parse(key[mReadOnlyKeyIndex]);
        // A null search value yields a null key value rather than a range, since RangeDouble
        // refuses null bounds.
        final RangeDouble name = value == null ? null : new RangeDouble(value, value);
        final Key child = mChildBuilder.createReadOnlyKey(key);
        return new SimpleKey(name, child);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createPersistentKey(java.lang.String[])
     */
    @Override
    public Key createPersistentKey(final String... key)
            throws EnrichmentListException {
        final Double min = mKeyParser.parse(key[mPersistentKeyIndex]);
        // The upper bound is taken from the position just after the lower bound.
        final Double max = mKeyParser.parse(key[mPersistentKeyIndex + 1]);
        RangeDouble name = null;
        try {
            // If neither bound is present, the stored key value is null. A lone missing bound
            // throws, as does a lower bound above the upper, such as 2.5 and 1.0.
            name = (min == null && max == null) ? null : new RangeDouble(min, max);
        } catch (final IllegalArgumentException e) {
            // The error text shows the original input strings, not the parsed doubles.
            throw new EnrichmentListException("invalid range: [" +
                    key[mPersistentKeyIndex] + ", " + key[mPersistentKeyIndex + 1] + "]");
        }

        // The range is checked before the child key is built, so an invalid range stops before the
        // next level runs.
        final Key child = mChildBuilder.createPersistentKey(key);
        return new SimpleKey(name, child);
    }

    /**
     * A range of double type.
     *
     */
    static class RangeDouble implements Comparable<RangeDouble> {

        /** min, max.     */
        private final double mMin, mMax;

        /**
         * Constructor.
         *
         * @param min
         *            range minimum
         * @param max
         *            range maximum
         */
        RangeDouble(final Double min, final Double max) throws IllegalArgumentException {

            // Both bounds are checked before unboxing, so a null becomes IllegalArgumentException
            // instead of NullPointerException.
            if (min == null || max == null) {
                throw new IllegalArgumentException();
            }
            mMin = min.doubleValue();
            mMax = max.doubleValue();

            // A NaN bound passes this check, because any comparison with NaN is false.
            if (mMin > mMax) {
                throw new IllegalArgumentException();
            }
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(final RangeDouble range) {
            // Overlapping ranges compare as 0. [0.0,1.5] against [2.0,3.0] gives -1, [0.0,2.0]
            // against [2.0,3.0] gives 0, and [4.0,5.0] against [0.0,1.0] gives 1.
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
            // Only another RangeDouble can be equal, and equal here means overlapping.
            return obj instanceof RangeDouble && compareTo((RangeDouble) obj) == 0;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            int result = 17;
            // Each bound's bit pattern is folded from 64 to 32 bits, in the same way
            // Double.hashCode does, with min mixed in before max.
            long doubleValue = Double.doubleToLongBits(mMin);
            result = 31 * result + (int)(doubleValue ^ (doubleValue >>> 32));
            doubleValue = Double.doubleToLongBits(mMax);
            result = 31 * result + (int)(doubleValue ^ (doubleValue >>> 32));
            return result;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Prints the bounds as [min,max], for example [1.0,2.5].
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
