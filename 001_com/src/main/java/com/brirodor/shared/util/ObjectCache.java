package com.brirodor.shared.util;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cache implementation for objects.
 */
public class ObjectCache {

	/***************************************************************
	 * 
	 * 							Construction
	 * 
	 ***************************************************************/
	
	/**
	 * Default value for the unload parameter.
	 */
	private static final float DEFAULT_UNLOAD_FACTOR = .25f;

	/**
	 * Cache to store the objects in.
	 */
	private final Map<Object, CachedObject> mCache;

	/**
	 * Maximum size of the cache.
	 */
	private final int mMaxSize;

	/**
	 * Simple timestamp indicator for the last access on entries.
	 */
	private long mSimpleTimestamp;

	/**
	 * How many entries to unload from cache when cache is full.
	 */
	private final int mUnloadCount;

	/**
	 * Constructor.
	 * 
	 * @param maxSize
	 *            maximum size of the cache - maxSize > 0.
	 */
	public ObjectCache(int maxSize) {
		this(maxSize, DEFAULT_UNLOAD_FACTOR);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param maxSize
	 *            maximum size of the cache - maxSize > 0.
	 * @param unloadFactor
	 *            Factor to tell how many entries to unload when the max size is
	 *            reached. Value has to be in the interval ]0,1].
	 * 
	 * @throws IllegalArgumentException
	 *             on invalid cache size or unload factor.
	 */
	public ObjectCache(int maxSize, float unloadFactor) throws IllegalArgumentException {

		// Check max size
		if (maxSize <= 0) throw new IllegalArgumentException();

		// Check unload size
		if (unloadFactor <= 0 || unloadFactor > 1) throw new IllegalArgumentException();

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
		
	}
	
	/***************************************************************
	 * 
	 * 							Methods
	 * 
	 ***************************************************************/

	/**
	 * Retrieves the object from an entry in cache. If no relevant entry exists an
	 * entry will be created in the cache satisfying that request.
	 * 
	 * @param entry
	 *            The entry (objects with same hashCode() and equals() implementation)
	 *            to be looked up or to be added. May be null.
	 * 
	 * @return The cached object or null if entry is null. To preserve equality when
	 *         calling get again with the same parameter, it may return a different object.
	 */
	public Object get(Object entry) {

		// No entry to search - return nothing
		if (entry == null) return null;

		// Search for the value in the cache
		CachedObject chain = mCache.get(entry);
		// The counter advances on every request, hit or miss, so a larger stamp always means a
		// later request.
		mSimpleTimestamp += 1;

		// On a miss the given object becomes both key and value, and it is returned for every
		// later equal request. Its hashCode and equals must not change while it is cached.
		if (chain == null) { // No entry found, add it

			// No space for new elements - remove older entries
			if (mCache.size() >= mMaxSize) removeEldestEntries();

			// Create new entry
			chain = new CachedObject(entry, mSimpleTimestamp);
			mCache.put(entry, chain);

		} else { // Entry found, set stamp and adjust hit

			// A hit returns the object stored first, not the argument, so equal requests share one
			// instance.
			chain.mLastAcess = mSimpleTimestamp;
			chain.mCount += 1;
		}

		// Return the entry of reuse
		return chain.mObject;
	}

	/**
	 * Resets statistics on all entries. This will set hit count to 0 and timestamps
	 * also to 0, so that it'll look like just after the entries have been added to
	 * the cache.<br>
	 * This will NOT cause a removal of entries from the cache!
	 */
	public void reset() {
		// Reset all values
		for (CachedObject chainElem : mCache.values()) {
			chainElem.mLastAcess = 0;
			// Reset entries then rank below any entry added or hit afterwards (count 1 or more,
			// stamp 1 or more), so they are evicted first.
			chainElem.mCount = 0;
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
	public Set<Object> getAll() {
		// Returns the map's live key view. It reflects later additions and evictions, and removing
		// from it also removes entries from the cache.
		return mCache.keySet();
	}

	/***************************************************************
	 * 
	 * 							Private
	 * 
	 ***************************************************************/
	
	/**
	 * Remove eldest entries from cache. The entries to be removed are the ones with the
	 * fewest requests and, among those, the ones not requested for the longest time. This
	 * is considered by means of setting a simple timestamp counter.
	 */
	private void removeEldestEntries() {

		// Run over cache and determine older entries
		NavigableSet<CachedObject> rmChains = new TreeSet<>();

		/*
		 * The last chain element until the collection size is reached. After that, this
		 * variable shall be larger than any other element in the collection.
		 */
		CachedObject last = null;

		// Loop over all elements in cache to determine eldest entries
		int i= 0;
		
		// A single pass keeps only the mUnloadCount lowest-ranked entries in the tree set, instead
		// of sorting the whole cache.
		for (CachedObject chainElem : mCache.values()) {

			// The first mUnloadCount entries fill the set unconditionally. After that, an entry
			// only gets in if it ranks below the current highest.
			if (i < mUnloadCount) {

				// Fill up removal list until we hold enough entries
				rmChains.add(chainElem);
				i++;

				// Find (new) last element
				last = rmChains.last();

			} else if (chainElem.compareTo(last) < 0) {

				// Retire current last and replace by new entry
				rmChains.pollLast();
				rmChains.add(chainElem);

				// Find (new) last element
				last = rmChains.last();
			}
		}

		// Remove all collected old entries from cache
		for (CachedObject c : rmChains)
			mCache.remove(c.mObject);

	}

	/***************************************************************
	 * 
	 * 							Container
	 * 
	 ***************************************************************/
	
	/**
	 * Container class for cache entries. A cache entry is what is defined as the
	 * object (Object). Has three fields, the actual object of the cache entry and
	 * also field for their access stats, number of their requests made.
	 */
	private static class CachedObject implements Comparable<CachedObject> {

		/**
		 * User defined object being stored in cache.
		 */
		private final Object mObject;

		/**
		 * Statistic about last access.
		 */
		private long mLastAcess;

		/**
		 * Number access steps.
		 */
		private long mCount;

		/**
		 * Constructor.
		 * 
		 * @param object
		 *            Object to be stored in cache.
		 * @param lastAccess
		 *            Statistics about last access.
		 */
		private CachedObject(Object object, long lastAccess) {
			// mObject is also the map key, which is why eviction removes by mObject.
			mObject = object;
			mLastAcess = lastAccess;
			mCount = 1;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
        public int compareTo(CachedObject other) {

			// to increase performance, we simply cast to integer (loss of precision is ignored here)
			int result = (int) (mCount - other.mCount);

			if (result == 0) {
				// Example: counts 2 and 2 with stamps 7 and 4 give 3, so the entry last requested
				// at stamp 4 ranks lower and is evicted first.
				result = (int) (mLastAcess - other.mLastAcess);

				if (result == 0)
					result = Integer.compare(mObject.hashCode(), other.mObject.hashCode());
			}

			return result;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
        public boolean equals(Object o) {
			// Equality follows compareTo: the same count, the same stamp and the same object hash.
			return (o instanceof CachedObject) && (compareTo((CachedObject) o) == 0);
		}

		@Override
        public int hashCode() {
			// Folds each long into an int by xoring its upper and lower halves, then combines the
			// parts with factor 31.
			return 31 * (31 * (31 * 17 + (int)(mCount ^ (mCount  >>> 32))) + (int)(mLastAcess ^ (mLastAcess >>> 32))) + mObject.hashCode();
		}

		@Override
		public String toString() {
			return "['" + mObject + "': last access=" + mLastAcess + ", count=" + mCount + "]";
		}
	}
}
