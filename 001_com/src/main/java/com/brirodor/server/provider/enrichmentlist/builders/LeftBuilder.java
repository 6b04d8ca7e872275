package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;

/**
 * Enrichment List Builder for String prefix search. limits the search field
 * used for comparison to the first n characters.
 *
 */
class LeftBuilder extends AbstractCompositeEnrichmentListBuilder {
    /** the prefix length. */
    private final int mLength;
    /** the key parser. */
    private final KeyParser<String> mKeyParser;

    /**
     * Constructor.
     *
     * @param setBuilder
     *            next level set enrichment list builder
     * @param field
     *            search field name
     * @param length
     *            prefix length
     * @param keyParser
     *            key validator/processor
     */
    LeftBuilder(final EnrichmentListBuilder setBuilder, final String field,
            final int length, final KeyParser<String> keyParser) {
        // The same single field serves read-only and persistent keys, so a prefix is cut from the
        // same input on both sides.
        super(setBuilder, new String[] { field }, new String[] { field });
        mLength = length;
        mKeyParser = keyParser;
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.builders.AbstractCompositeEnrichmentListBuilder#createList(int)
     */
    @Override
    protected SimpleEnrichmentList createList(final int listSize) {
        // listSize is passed through as the initial size hint.
        return new SimpleEnrichmentList(listSize);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createReadOnlyKey(java.lang.String[])
     */
    @Override
    public Key createReadOnlyKey(final String... key)
            throws EnrichmentListException {
        return createKey(key, mReadOnlyKeyIndex, mChildBuilder.createReadOnlyKey(key));
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createPersistentKey(java.lang.String[])
     */
    @Override
    public Key createPersistentKey(final String... key)
            throws EnrichmentListException {
        return createKey(key, mPersistentKeyIndex, mChildBuilder.createPersistentKey(key));
    }

    /**
     * Creates Key.
     *
     * @param key
     *            incoming key
     * @param index
     *            index of key element for parsing
     * @param child
     *            next level Key
     * @return simple key
     * @throws EnrichmentListException
     */
    private Key createKey(final String[] key, final int index, final Key child)
            throws EnrichmentListException {
        // Both key kinds are truncated here, so stored and searched values match on the first
        // mLength characters only.
        String name = mKeyParser.parse(key[index]);
        // Values shorter than mLength are kept whole, and null passes through untruncated. With
        // mLength 3, "ABCDEF" becomes "ABC", while "AB" stays "AB".
        if (name != null && name.length() > mLength) {
            name = name.substring(0, mLength);
        }
        return new SimpleKey(name, child);
    }
}
