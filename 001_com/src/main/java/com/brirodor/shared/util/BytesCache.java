package com.brirodor.shared.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cache implementation of byte arrays. The cache content state is only dependant on the
 * request sequence and doesn't consider the real system time.
 */
public class BytesCache {

	/***************************************************************
	 * 
	 * 						Construction
	 * 
	 ***************************************************************/
	
	/**
	 * Default value for the unload parameter.
	 */
	private static final float DEFAULT_UNLOAD_FACTOR = .25f;

	/**
	 * Cache to store the byte arrays. Entries are keyed by their content.
	 */
	private final Map<CachedBytes, CachedBytes> mCache;

	/**
	 * Maximum size of the cache.
	 */
	private final int mMaxSize;

	/**
	 * Simple timestamp indicator for the last access on entries.
	 */
	private long mSimpleTimestamp;

	/**
	 * An internal entry, used for searching the cache.
	 */
	private final CachedBytes mDummyEntry;

	/**
	 * How many entries to unload from cache when cache is full.
	 */
	private final int mUnloadCount;

	/**
	 * The last chance efficient comparator to decide which entries to remove from the
	 * cache. The one with the smallest count value gets unloaded from cache first. If 
	 * count is equal, the older last access stamp will be considered. Finally, if also
	 * this is equal, the entry with the smallest hash code will be removed.
	 */
	private final CachedBytesComparator mComparator;
	
	/**
	 * Constructor.
	 * 
	 * @param maxSize  Maximum size of the cache - value must be > 0.
	 */
	public BytesCache(int maxSize) {
		this(maxSize, DEFAULT_UNLOAD_FACTOR);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param maxSize       Maximum size of the cache - value must be > 0.
	 * @param unloadFactor  Factor to tell how many entries to unload when the max size
	 *                      is reached. Value has to be in the interval ]0,1].
	 * 
	 * @throws IllegalArgumentException  On invalid cache size or unload factor.
	 */
	public BytesCache(int maxSize, float unloadFactor) {
		// Check max size
		if(maxSize <= 0) throw new IllegalArgumentException();
		
		// Check unload size
		if(unloadFactor <= 0 || unloadFactor > 1) throw new IllegalArgumentException();
		
		// Create cache
		/*
		 * We instantiate a load factor of 1.0 for the map. As we are looking up often
		 * but are updating rarely the hit performance is improved by avoiding to have
		 * space with unused entries scattered around the hash table instead of
		 * compressing them.<br> In speed terms, this actually means removing entries
		 * occasionally is more expensive than having them pulled around while hashing.
		 */
		mCache = new HashMap<>(maxSize + 1, 1.0f);
		mMaxSize = maxSize;
		// The count is truncated. Example: maxSize 10 with factor 0.25 gives 2 entries dropped per
		// eviction. maxSize 3 gives 0, which is raised to 1 below.
		int unloadCount = (int) (maxSize * unloadFactor);
		
		// Check the integer value, may happen that maxSize is rather small!
		mUnloadCount = unloadCount <= 0 ? 1 : unloadCount;

		// Dummy entry to avoid object creation at search
		mDummyEntry = new CachedBytes(null, 0);

		// Comparator to determine older entries
		mComparator = new CachedBytesComparator();
	}
	
	/***************************************************************
	 * 
	 * 						Methods
	 * 
	 ***************************************************************/
	
	/**
	 * Retrieves the byte array from an entry in cache. If no relevant entry
	 * exists an entry will be created in the cache satisfying that request.
	 * 
	 * Hint: If maxSize will be exceeded after adding the entry, then older
	 * entries will be removed. The number of entries to be removed will be
	 * (maxSize * unloadFactor).
	 * 
	 * @param entry  The entry to be looked up or to be added. May be null.
	 * 
	 * @return Internal byte[]-representation of this entry or null if entry is null.
	 */
	public byte[] get(byte[] entry) {

		// No entry to search -return nothing
		if (entry == null) return null;

		// Search for the value in the cache using dummy entry to avoid creation of a new one
		mDummyEntry.mBytes = entry;
		// Lookup goes by array content through the one shared search entry, so calls to get must
		// not overlap.
		CachedBytes chain = mCache.get(mDummyEntry);
		// Cleared so the cache keeps no reference to the caller's array after the lookup.
		mDummyEntry.mBytes = null;

		// The counter advances on every request, hit or miss, so a larger stamp always means a
		// later request.
		mSimpleTimestamp += 1;

		// On a miss the caller's array itself is stored, not a copy, and later callers with equal
		// content get it back. Its content must not change afterwards, or its hash no longer
		// matches its map slot.
		if (chain == null) { // No entry found, add it

			// No space for new elements - remove older entries
			if (mCache.size() >= mMaxSize) removeEldestEntries();

			// Create new entry
			chain = new CachedBytes(entry, mSimpleTimestamp);
			mCache.put(chain, chain);

		} else { // Entry found, set stamp and adjust count

			// A hit returns the array stored first, so equal arrays end up sharing one instance.
			chain.mLastAcess = mSimpleTimestamp;
			chain.mCount += 1;
		}

		// Return the entry of reuse
		return chain.mBytes;
	}

	/**
	 * Resets statistics on all entries. This will set hit count to 0 and
	 * timestamps also to 0, so that it'll look like just after the entries have
	 * been added to the cache.<br>
	 * This will NOT cause a removal of entries from the cache!
	 */
	public void reset() {
		// Reset all values
		for (CachedBytes b : mCache.values()) {
    		b.mLastAcess = 0;
    		// Reset entries then rank below any entry added or hit afterwards (count 1 or more,
    		// stamp 1 or more), so they are evicted first.
    		b.mCount = 0;
		}

		// Reset timestamp
		mSimpleTimestamp = 0;
	}

	/**
	 * Get number of entries currently in cache.
	 * 
	 * @return Number of entries in cache.
	 */
	public int size() {
		return mCache.size();
	}

	/**
	 * Get all entries being currently in cache.
	 * 
	 * @return Set of all entries that are currently in the cache.
	 */
	public Set<byte[]> getAll() {
		// A plain HashSet of arrays compares by identity. Because the cache holds one array per
		// content, no two elements are content-equal.
		Set<byte[]> result = new HashSet<>();
		
		for (CachedBytes e : mCache.values())
			result.add(e.mBytes);
		
		return result;
	}

	/***************************************************************
	 * 
	 * 							Private
	 * 
	 ***************************************************************/
	
	/**
	 * Remove eldest entries from cache. The entries to be removed are the ones with the fewest
	 * requests and, among those, the ones not requested for the longest time. This is considered
	 * by means of setting a simple timestamp counter.
	 */
	private void removeEldestEntries() {
		// Run over cache and determine older entries
		NavigableSet<CachedBytes> rmChains = new TreeSet<>(mComparator);

		/*
		 * The last chain element until the collection size is reached. After that this 
		 * variable shall be larger than any other element in the collection.
		 */
		CachedBytes last= null;

		// Loop over all elements in cache to determine eldest entries
		int i = 0;
		// A single pass keeps only the mUnloadCount lowest-ranked entries in the tree set, instead
		// of sorting the whole cache.
		for (CachedBytes c : mCache.values()) {

			// The first mUnloadCount entries fill the set unconditionally. After that, an entry
			// only gets in if it ranks below the current highest.
			if (i < mUnloadCount) {

				// Fill up removal list until we hold enough entries
				rmChains.add(c);
				i += 1;

				// Find (new) last element
				last = rmChains.last();

			} else if (mComparator.compare(c, last) < 0) {

				// Retire current last and replace by new entry
				rmChains.pollLast();
				rmChains.add(c);

				// Find (new) last element
				last = rmChains.last();
			}
		}

		// Remove all collected old entries from cache
		for (CachedBytes c : rmChains)
			mCache.remove(c);
	}

	/**
	 * Container class for cache entries. A cache entry is a byte[]. Has three fields: the
	 * byte[] for the cache entry and also one field for its access stats, number of its
	 * requests made.
	 */
	private static class CachedBytes {

		/***************************************************************
		 * 
		 * 						Construction
		 * 
		 ***************************************************************/
		
		/**
		 * Internal content representation.
		 */
		private byte[] mBytes;

		/**
		 * Statistic about last access.
		 */
		private long mLastAcess;

		/**
		 * Number of accesses.
		 */
		private long mCount;
		
		/**
		 * Constructor.
		 * 
		 * @param bytes         Internal byte representation.
		 * @param lastAccess    Statistics about last access.
		 */
		private CachedBytes(byte[] bytes, long lastAccess) {
			mBytes = bytes;
			mLastAcess = lastAccess;
			// A new entry starts at count 1. Entries after reset sit at 0.
			mCount = 1;
		}

		/***************************************************************
		 * 
		 * 						Methods
		 * 
		 ***************************************************************/
		
		@Override
        public boolean equals(Object o) {
			// Equality and hash go by array content, which lets a lookup with any equal array find
			// the stored one.
			return (o instanceof CachedBytes) && 
			        Arrays.equals(mBytes, ((CachedBytes) o).mBytes);
		}

		// Using the efficient Java default here
		@Override
        public int hashCode() {
			return Arrays.hashCode(mBytes);
		}
		
	}

	/**
	 * Simple comparator to determine which entries to remove from the cache. The one with the
	 * smallest count value gets unloaded from cache first. If count is equal, the older last 
	 * access stamp will be considered. Finally, if also this is equal, the entry with the smallest 
	 * hash code will be removed. 
	 */
	private static class CachedBytesComparator implements Comparator<CachedBytes> {
		
		/**
		 * Negative means a is evicted before b. Fewer requests come first, then the older stamp,
		 * then the smaller content hash.
		 */
		@Override
        public int compare(CachedBytes a, CachedBytes b) {
			
			// to increase performance, we simply cast to integer (loss of precision is ignored here)
			int result= (int) (a.mCount - b.mCount);
			
			if (result == 0) {
				// Example: counts 3 and 3 with stamps 5 and 9 give -4, so the entry last requested
				// at stamp 5 is removed first.
				result= (int) (a.mLastAcess - b.mLastAcess);
				
				if (result == 0)
					result= Integer.compare(Arrays.hashCode(a.mBytes), Arrays.hashCode(b.mBytes));
			}
			
			return result;
		}
		
	}
}
