/*
 * Builds one level of a nested lookup key for prefix matching on a single field. Stored entries
 * are keyed by the whole parsed field value. A search value is instead expanded into each of its
 * leading substrings, shortest first. At every level the key carries, as its child, the key built
 * by the next-level builder.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.MultipleKey;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;

/**
 * Left Generic Builder to support the list of prefixes.
 */
class LeftGenericBuilder extends AbstractCompositeEnrichmentListBuilder {

    /**
     * Turns the raw field string into this level's value; a null result is treated as having no
     * prefixes at all.
     */
    private final KeyParser<String> mKeyParser;

    /**
     * Constructor.
     *
     * @param setBuilder
     *            next level set enrichment list builder
     * @param field
     *            search field name
     * @param keyParser
     *            key validator/processor
     */
    LeftGenericBuilder(final EnrichmentListBuilder setBuilder, final String field,
            final KeyParser<String> keyParser) {
        // The one field name serves both lookups and stored entries, so both key kinds parse the
        // same named field.
        super(setBuilder, new String[] { field }, new String[] { field });
        mKeyParser = keyParser;
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.builders.AbstractCompositeEnrichmentListBuilder#createList(int)
     */
    @Override
    protected SimpleEnrichmentList createList(final int listSize) {
        // Entries at this level are exact-keyed prefixes, so a plain list sized by the caller is
        // enough.
        return new SimpleEnrichmentList(listSize);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createReadOnlyKey(java.lang.String[])
     */
    @Override
    public Key createReadOnlyKey(final String... key)
            throws EnrichmentListException {
        final Key child = mChildBuilder.createReadOnlyKey(key);
        final String name = mKeyParser.parse(key[mReadOnlyKeyIndex]);
        String[] values = null;
        // A null parsed value gives length zero, so the key holds an empty array instead of
        // failing on substring.
        final int len = name == null ? 0 : name.length();
        values = new String[len];
        for (int i = 0; i < len; i++) {
            // Example: parsed "abc" gives {"a", "ab", "abc"}, with the full value last.
            values[i] = name.substring(0, i + 1);
        }
        return new MultipleKey(values, child);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder#createPersistentKey(java.lang.String[])
     */
	@Override
    public Key createPersistentKey(final String... key)
            throws EnrichmentListException {
        // Stored entries keep the whole parsed value as one key, unlike lookups, which are split
        // into prefixes.
        final Key child = mChildBuilder.createPersistentKey(key);
        final String value = mKeyParser.parse(key[mPersistentKeyIndex]);
        return new SimpleKey(value, child);
    }
}
