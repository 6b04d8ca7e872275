/*
 * Bounded, thread-safe String-to-String cache split into segments. Each key hashes to one segment,
 * and that segment is locked for every get and put. Each segment is a LinkedHashMap with its own
 * size cap, and it drops its eldest entry once that cap is exceeded. The eviction policy chooses
 * insertion or access order for all segments.
 */
package com.brirodor.server.provider.localvar.memory;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Segmented, limited size and thread-safe replacement for
 * Collections.synchronizedMap( new LinkedHashMap<String,String>(limit + 1, 1.0f, false) {
 *     protected boolean removeEldestEntry(Map.Entry eldest) {
 *         return size() > limit;
 *     }
 * });
 */
class NearCache {

    /**
     * LRI maps to insertion order; LRU maps to access order, where a get moves the entry to the
     * young end.
     */
    enum EvictionPolicy {
        LRI, // least recently inserted
        LRU  // least recently used
    }

    private final int mSegmentCount;
    private final Segment[] mSegments;

    NearCache(int pLimit, int pConcurrencyLevel, EvictionPolicy pEvictionPolicy) {
        mSegmentCount = pConcurrencyLevel;
        mSegments = new Segment[mSegmentCount];
        // Caps are rounded up per segment: a limit of 100 with 16 segments gives 7 each, so up to
        // 112 entries in total.
        int segmentLimit = (int)Math.ceil(1.0 * pLimit / mSegmentCount);
        boolean accessOrder = pEvictionPolicy == EvictionPolicy.LRU;
        for(int i = 0; i < mSegmentCount; i++) {
            mSegments[i] = new Segment(segmentLimit, accessOrder);
        }
    }


    String get(String pKey) {
        if (pKey == null) {
            return null;
        }
        int segmentIdx = getSegmentIdx(pKey);
        Segment segment = mSegments[segmentIdx];
        // The lock is needed even for reads, because in access order a get relinks the entry.
        synchronized (segment) {
            return segment.get(pKey);
        }
    }

    /**
     * A null value removes the key. Returns the previous value, or null.
     */
    String put(String pKey, String pValue) {
        if (pKey == null) {
            return null;
        }
        int segmentIdx = getSegmentIdx(pKey);
        Segment segment = mSegments[segmentIdx];
        synchronized (segment) {
            if(pValue != null) {
                return segment.put(pKey, pValue);
            } else {
                return segment.remove(pKey);
            }
        }
    }


    private int getSegmentIdx(String pKey){
        // The result of % lies strictly between -count and count, so abs is always a valid index;
        // a hash of -7 with 4 segments gives -3, then 3.
        return mSegmentCount == 1 ? 0 : Math.abs(pKey.hashCode() % mSegmentCount);
    }

    private static class Segment extends LinkedHashMap<String, String> {
        private final int mMaxSize;

        private Segment(int pSize, boolean pAccessOrder) {
            // Initial capacity is pSize / 0.75, rounded up, so the capped entry count fits under
            // the load factor; a cap of 7 asks for capacity 10.
            super((int)Math.ceil(pSize / 0.75), 0.75f, pAccessOrder);
            mMaxSize = pSize;
        }

        /**
         * LinkedHashMap calls this after each insertion, so one overflow removes the eldest entry
         * and the size returns to mMaxSize.
         */
        protected boolean removeEldestEntry(Map.Entry<String, String> pEldest) {
            return size() > mMaxSize;
        }
    }


}
