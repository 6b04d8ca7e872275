/*
 * Presents several enrichment lists as one: get returns the first non-null result in the
 * children's iteration order, or null if none matches or there are no children, and size sums the
 * children's sizes.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;
import com.brirodor.server.provider.enrichmentlist.core.Key;

import java.util.Collection;

class EnrichmentListCollection implements EnrichmentList
{
  private final Collection<EnrichmentList> mChildren;

  EnrichmentListCollection(Collection<EnrichmentList> children)
  {
    mChildren=children;
  }

  @Override
  public String[] get(Key key)
  {
    for(EnrichmentList child: mChildren)
    {
      final String[] values=child.get(key);
      if(values!=null)
      {
        return values;
      }
    }

    return null;
  }

  @Override
  public int size()
  {
    int size=0;
    for(EnrichmentList list: mChildren)
    {
      size+=list.size();
    }

    return size;
  }
}
