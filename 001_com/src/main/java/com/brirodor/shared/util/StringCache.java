/*
 * Caches strings so that equal strings passed to get come back as one shared instance, with a
 * bound on the entry count. Each get advances a logical clock and updates the entry's hit count
 * and last access time. When a new string arrives and the cache is full, removeEldestEntries first
 * drops a batch of the least used entries. reset zeroes the usage data but keeps all entries;
 * there is no locking.
 */
package com.brirodor.shared.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

public class StringCache {

  private static final float DEFAULT_UNLOAD_FACTOR = 0.25f;

  private final Map<String, CachedString> mCache;

  private final int mMaxSize;
  private final int mUnloadCount;

  private long mSimpleTimestamp;

  public StringCache(final int pMaxSize) {
    this(pMaxSize, DEFAULT_UNLOAD_FACTOR);
  }

  public StringCache(final int pMaxSize, final float pUnloadFactor) throws IllegalArgumentException {

    if (pMaxSize <= 0 || pUnloadFactor <= 0 || pUnloadFactor > 1) {
      throw new IllegalArgumentException();
    }

    // With capacity above mMaxSize and load factor 1, the map does not resize, since eviction
    // keeps it at mMaxSize entries or fewer.
    mCache = new HashMap<String, CachedString>(pMaxSize + 1, 1.0f);
    mMaxSize = pMaxSize;

    final int unloadCount = (int) (pMaxSize * pUnloadFactor);

    // Batch size is at least 1. Max 10 with factor 0.25 gives 2 (2.5 truncated); max 2 gives 0,
    // which is raised to 1.
    mUnloadCount = unloadCount <= 0 ? 1 : unloadCount;
  }

  public String get(final String pString) {

    if (pString == null) {
      return null;
    }

    CachedString cachedString = mCache.get(pString);

    // Advances on every non-null call, hit or miss.
    mSimpleTimestamp++;

    if (cachedString == null) {

      // Evicts before inserting, so the size stays at or below mMaxSize.
      if (mCache.size() >= mMaxSize) {
        removeEldestEntries();
      }

      cachedString = new CachedString(pString, mSimpleTimestamp);

      mCache.put(pString, cachedString);
    } else {
      cachedString.mLastAcess = mSimpleTimestamp;
      cachedString.mCount++;
    }

    // On a hit, this is the earlier equal instance rather than pString.
    return cachedString.mString;
  }

  /**
   * After this, all entries tie on count and time until they are hit again, so eviction among them
   * falls back to string order.
   */
  public void reset() {

    final Collection<CachedString> cachedStrings = mCache.values();

    for (final CachedString cachedString : cachedStrings) {
      cachedString.mLastAcess = 0;
      cachedString.mCount = 0;
    }

    mSimpleTimestamp = 0;
  }

  public int size() {
    return mCache.size();
  }

  public Set<String> getAll() {
    // The map's live key view, which reflects later inserts and evictions.
    return mCache.keySet();
  }

  // Evicts the mUnloadCount least used, then least recently used, entries.
  private void removeEldestEntries() {

    // Holds the mUnloadCount smallest entries seen so far; last() is the largest of them and is
    // replaced when a smaller entry appears.
    final NavigableSet<CachedString> cachedStringSet = new TreeSet<CachedString>();
    final Collection<CachedString> cachedStrings = mCache.values();

    CachedString leastPopularString = null;

    int prefillCount = 0;

    // Example with an unload count of 2 and counts 5, 1, 3, 1 in map order: {5, 1} fill the set, 3
    // replaces 5, and the second 1 replaces 3, so both count-1 entries are evicted.
    for (final CachedString cachedString : cachedStrings) {

      if (prefillCount < mUnloadCount) {

        prefillCount++;

        cachedStringSet.add(cachedString);

        leastPopularString = cachedStringSet.last();
      } else if (cachedString.compareTo(leastPopularString) < 0) {
        cachedStringSet.pollLast();
        cachedStringSet.add(cachedString);

        leastPopularString = cachedStringSet.last();
      }
    }

    for (final Iterator<CachedString> iterator = cachedStringSet.iterator(); iterator.hasNext();) {
      CachedString cachedString = iterator.next();

      mCache.remove(cachedString.mString);
    }
  }

  /**
   * Ordered by hit count, then last access time, then the text, so the smallest entries are the
   * least used and, among those, the least recently accessed.
   */
  private static class CachedString implements Comparable<CachedString> {

    private final String mString;

    private long mLastAcess;
    private long mCount;

    private CachedString(final String pString, final long pLastAccess) {
      mString = pString;
      mLastAcess = pLastAccess;
      mCount = 1;
    }

    @Override
    public int compareTo(final CachedString pOther) {
      int comparison = (int) (mCount - pOther.mCount);

      if (comparison == 0) {
        comparison = (int) (mLastAcess - pOther.mLastAcess);

        if (comparison == 0) {
          comparison = mString.compareTo(pOther.mString);
        }
      }

      return comparison;
    }

    @Override
    public boolean equals(final Object pOther) {
      return pOther instanceof CachedString && compareTo((CachedString) (pOther)) == 0;
    }

    @Override
    public int hashCode() {
      int hash = 17;

      hash = 31 * hash + (int) (mCount ^ (mCount >>> 32));
      hash = 31 * hash + (int) (mLastAcess ^ (mLastAcess >>> 32));
      hash = 31 * hash + mString.hashCode();

      return hash;
    }

    @Override
    public String toString() {
      return ("['" + mString + "': last access=" + mLastAcess + ", count=" + mCount + "]");
    }
  }
}
