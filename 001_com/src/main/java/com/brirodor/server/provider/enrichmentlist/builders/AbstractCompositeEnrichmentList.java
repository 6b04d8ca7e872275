package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One level of a nested list in which each key maps to a child list. The child for the null key is
 * kept in mNullKeyList, apart from the map.
 */
abstract class AbstractCompositeEnrichmentList<T extends Map<Comparable<?>, EnrichmentList>> implements EnrichmentList
{
  protected final T mMap;
  protected EnrichmentList mNullKeyList;

  AbstractCompositeEnrichmentList(T map)
  {
    mMap=map;
  }

  @Override
  public int size()
  {
    // Sizes are summed over all children on every call, including the null-key child.
    int size=0;
    for(EnrichmentList enrichmentList: mMap.values())
    {
      size+=enrichmentList.size();
    }
    if(mNullKeyList!=null)
    {
      size+=mNullKeyList.size();
    }
    return size;
  }

  /**
   * Returns the sub-list for the given key.
   * @param key the key
   * @return the sub-list for the given key or null if there is no corresponding sub-list
   */
  public EnrichmentList getChild(Comparable<?> key)
  {
    return(key==null? mNullKeyList : mMap.get(key));
  }

  /**
   * Adds the given child list under the given key; a null key sets the null key list.
   * @param key the key of the child list
   * @param child the child list to add
   */
  public void addChild(Comparable<?> key, EnrichmentList child)
  {
    if(key!=null)
    {
      mMap.put(key, child);
    }
    else
    {
      // Only one null-key child may be set. With assertions disabled, a second call replaces the
      // first.
      assert mNullKeyList==null;
      mNullKeyList=child;
    }
  }

  public Collection<Comparable<?>> getKeys()
  {
    // With no null-key child, this returns the map's own key set. Otherwise it returns a copy with
    // null appended last.
    final Set<Comparable<?>> keys=mMap.keySet();
    if(mNullKeyList==null)
    {
      return keys;
    }

    final List<Comparable<?>> list=new ArrayList<>(keys.size()+1);
    for(Comparable<?> key: keys)
    {
      list.add(key);
    }
    list.add(null);

    return list;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb=new StringBuilder();

    sb.append("{");
    int cnt=0;
    for(Map.Entry<Comparable<?>, EnrichmentList> entry: mMap.entrySet())
    {
      if(cnt>0)
      {
        sb.append(", ");
      }
      sb.append(entry.getKey()).append("=").append(entry.getValue());
      cnt++;
    }
    if(mNullKeyList!=null)
    {
      if(cnt>0)
      {
        sb.append(", ");
      }
      sb.append("null=").append(mNullKeyList);
    }
    sb.append("}");

    return sb.toString();
  }
}
