package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;
import com.brirodor.server.provider.enrichmentlist.core.SimpleKey;
import com.brirodor.shared.util.StringArray;

/**
 * Builder class of the const enrichment list type.
 */
class ConstBuilder extends AbstractCompositeEnrichmentListBuilder
{
  private final KeyParser<String> mKeyParser;

  /**
   * Creates a new builder.
   * @param childBuilder the builder for the enrichment list of the first level, i.e. if this builder is to create an enrichment list
   *        of depth <i>n</i> then childBuilder is to create lists of depth <i>n-1</i>, or a {@link SingleValueBuilder}
   *        if this builder is to create enrichment list of depth 1
   * @param keyFields  the key fields
   * @param keyParser the (string) key parser to be used on all sub-list
   */
  ConstBuilder(EnrichmentListBuilder childBuilder, String[] keyFields, KeyParser<String> keyParser)
  {
    // Read-only and persistent keys use the same key fields.
    super(childBuilder, keyFields, keyFields);

    mKeyParser=keyParser;
  }

  @Override
  protected SimpleEnrichmentList createList(int initialCapacity)
  {
    return new SimpleEnrichmentList(initialCapacity);
  }

  @Override
  public Key createReadOnlyKey(String... values) throws EnrichmentListException
  {
    // The child key is built from the same full values array, since each level reads at its own
    // offset.
    return createKey(values, mReadOnlyKeyFields, mReadOnlyKeyIndex, mChildBuilder.createReadOnlyKey(values));
  }

  @Override
  public Key createPersistentKey(String... values) throws EnrichmentListException
  {
    return createKey(values, mPersistentKeyFields, mPersistentKeyIndex, mChildBuilder.createPersistentKey(values));
  }

  private Key createKey(String[] values, String[] keyFields, int keyIndex, Key childKey) throws EnrichmentListException
  {
    final int keyFieldCnt=keyFields.length;
    // One key field gives a String key. Several give a StringArray, so the whole tuple is matched
    // as one key. For example, with two fields at keyIndex 1, values[1] and values[2] are parsed.
    if(keyFieldCnt==1)
    {
      return new SimpleKey(mKeyParser.parse(values[keyIndex]), childKey); //use the keyParser to parse the key
    }

    final String[] keyFieldValues=new String[keyFieldCnt];
    for(int j=0; j<keyFieldCnt; j++)
    {
      keyFieldValues[j]=mKeyParser.parse(values[keyIndex+j]); //use the keyParser to parse the key
    }
    return new SimpleKey(new StringArray(keyFieldValues), childKey);
  }
}
