package com.brirodor.server.provider.enrichmentlist.builders;

import com.elsatra.common.SysTool;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.MultipleKey;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;

/**
 * Key Builder for String Arrays.
 * Construct individual Map for Each Element.
 * Set will search all Maps. 
 *
 */
class ListBuilder extends AbstractCompositeEnrichmentListBuilder {

    /** empty Strings Array. */
    private static final String[] EMPTY_ARRAY = new String[0];

    /** key parse - validator/processor. */
    private final KeyParser<String> mKeyParser;
    /** List separate char. */
    private final char mListSepChar;

    /**
     * Constructor.
     *
     * @param setBuilder
     *            Next level Set Enrichment List Builder
     * @param field
     *            search field name
     * @param separator
     *            list separator char
     * @param keyParser
     *            key validator/processor
     */
    ListBuilder(final EnrichmentListBuilder setBuilder, final String field,
            final char separator, final KeyParser<String> keyParser) {
        // The same single field serves read-only and persistent keys.
        super(setBuilder, new String[] { field }, new String[] { field });
        mKeyParser = keyParser;
        mListSepChar = separator;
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
        // The child key is built before this level parses its value, so a child parse failure is
        // reported first.
        final Key child = mChildBuilder.createReadOnlyKey(key);
        final String name = mKeyParser.parse(key[mReadOnlyKeyIndex]);
        // A search value is looked up whole; only stored values are split into elements.
        return new SimpleKey(name, child);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createPersistentKey(java.lang.String[])
     */
    @Override
    public Key createPersistentKey(final String... key)
            throws EnrichmentListException {
        final Key child = mChildBuilder.createPersistentKey(key);
        // A stored list is split on mListSepChar, so the same entry is reachable under each
        // element.
        final String[] tokens = SysTool.getTokens(
                mKeyParser.parse(key[mPersistentKeyIndex]), mListSepChar);
        // A null token result becomes an empty key array, so no element key is added.
        return new MultipleKey(tokens == null ? EMPTY_ARRAY : tokens, child);
    }
}
