/*
 * Builds nested enrichment lists in which each level maps a key value to a child list made by the
 * next builder, down to whatever builder sits innermost. A key passed to add is a chain: this
 * level uses its own part and hands key.getChild() to the child builder, so the key's depth must
 * match the builder chain. Key columns are laid out outer level first, and each builder's
 * mReadOnlyKeyIndex and mPersistentKeyIndex record where its own columns start; outer builders set
 * them when they wrap it.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.MultipleKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

abstract class AbstractCompositeEnrichmentListBuilder implements EnrichmentListBuilder
{
  protected final EnrichmentListBuilder mChildBuilder;
  protected final String[] mReadOnlyKeyFields;
  protected final String[] mPersistentKeyFields;
  /**
   * Start of this level's columns in a read-only or persistent key value array; it stays zero
   * until an outer builder adds its field counts through addIndexOffset.
   */
  protected int mReadOnlyKeyIndex;
  protected int mPersistentKeyIndex;

  protected AbstractCompositeEnrichmentListBuilder(EnrichmentListBuilder childBuilder, String[] keyFields, String[] persistentKeyFields)
  {
    mChildBuilder=childBuilder;
    mReadOnlyKeyFields=keyFields;
    mPersistentKeyFields=persistentKeyFields;

    // Builders are assembled innermost first, so creating this outer level shifts every composite
    // level below it past its own columns. Example: const(c) wrapped by const(a,b) ends up with
    // index 2 and reads values[2].
    if(mChildBuilder instanceof AbstractCompositeEnrichmentListBuilder)
    {
      ((AbstractCompositeEnrichmentListBuilder)mChildBuilder).addIndexOffset(mReadOnlyKeyFields.length, mPersistentKeyFields.length);
    }
  }

  private void addIndexOffset(int readOnlyKeyIndex, int persistentKeyIndex)
  {
    mReadOnlyKeyIndex+=readOnlyKeyIndex;
    mPersistentKeyIndex+=persistentKeyIndex;
    // The same offset is passed all the way down, so a level three deep ends up with the sum of
    // all outer field counts.
    if(mChildBuilder instanceof AbstractCompositeEnrichmentListBuilder)
    {
      ((AbstractCompositeEnrichmentListBuilder)mChildBuilder).addIndexOffset(readOnlyKeyIndex, persistentKeyIndex);
    }
  }

  @Override
  public AbstractCompositeEnrichmentList<?> createList()
  {
    return createList(0);
  }

  /**
   * Creates an enrichment list of the type to be created by this builder with the given initial capacity.
   * @param initialCapacity the initial capacity of the enrichment list to be created
   * @return an enrichment list of the type to be created by this builder with the given initial capacity.
   */
  protected abstract AbstractCompositeEnrichmentList<?> createList(int initialCapacity);

  @Override
  public EnrichmentList cleanCopy(EnrichmentList list)
  {
    @SuppressWarnings("unchecked")
    final AbstractCompositeEnrichmentList<Map<Comparable<?>, EnrichmentList>> typedList=(AbstractCompositeEnrichmentList<Map<Comparable<?>, EnrichmentList>>)list;
    // getKeys includes null when a null-key child exists, so the copy keeps that child too; the
    // new list is sized to the key count.
    final Collection<Comparable<?>> keys=typedList.getKeys();
    final AbstractCompositeEnrichmentList<?> copyList=createList(keys.size());
    for(Comparable<?> key: keys)
    {
      final EnrichmentList child=typedList.getChild(key);
      if(child!=null)
      {
        copyList.addChild(key, mChildBuilder.cleanCopy(child));
      }
    }

    return copyList;
  }

  @Override
  public String[] getAllReadOnlyKeyFields()
  {
    return mergeArrays(mReadOnlyKeyFields, mChildBuilder.getAllReadOnlyKeyFields());
  }

  @Override
  public String[] getAllPersistentKeyFields()
  {
    return mergeArrays(mPersistentKeyFields, mChildBuilder.getAllPersistentKeyFields());
  }

  @Override
  public void add(EnrichmentList list, Key key, String[] values) throws EnrichmentListException
  {
    final AbstractCompositeEnrichmentList<?> mainList=(AbstractCompositeEnrichmentList<?>)list;
    final Key childKey=key.getChild();
    // A multiple key with no values files the record under the null key; otherwise the same record
    // is added once under each value, each time with the same child key.
    if(key instanceof MultipleKey)
    {
      final Comparable<?>[] keyValues=((MultipleKey)key).getValues();
      if(keyValues==null || keyValues.length==0)
      {
        add(mainList, null, childKey, values);
      }
      else
      {
        for(Comparable<?> keyValue: keyValues)
        {
          add(mainList, keyValue, childKey, values);
        }
      }
    }
    else
    {
      add(mainList, key.getValue(), childKey, values);
    }
  }

  private void add(AbstractCompositeEnrichmentList<?> mainList, Comparable<?> value, Key key, String[] values) throws EnrichmentListException
  {
    // Children are created on first use, so only key values that received records have sub-lists.
    EnrichmentList childList=mainList.getChild(value);
    if(childList==null)
    {
      childList=mChildBuilder.createList();
      mainList.addChild(value, childList);
    }
    mChildBuilder.add(childList, key, values);
  }

  /**
   * Merges the given arrays into one array.
   * @param a1 the first array
   * @param a2 the second array
   * @return a merging of the two arrays into a single array
   */
  private static String[] mergeArrays(String[] a1, String[] a2)
  {
    // Outer fields come first, which matches the column offsets handed down to child builders.
    final List<String> list=new ArrayList<>();
    list.addAll(Arrays.asList(a1));
    list.addAll(Arrays.asList(a2));

    return list.toArray(new String[0]);
  }
}
