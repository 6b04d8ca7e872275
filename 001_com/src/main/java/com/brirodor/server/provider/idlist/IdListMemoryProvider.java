/*
 * Keeps ids only in a concurrent in-memory set, so any thread may add or check them and they last
 * no longer than this object.
 */
package com.brirodor.server.provider.idlist;

import com.brirodor.shared.configuration.Configuration;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory id list.
 */
public class IdListMemoryProvider implements IdListProvider {

    private final Set<String> mIds = ConcurrentHashMap.newKeySet();

    public IdListMemoryProvider(Configuration configuration) {
    }

    @Override
    public void addId(String id) {
        // Adding an id that is already present leaves the set unchanged.
        mIds.add(id);
    }

    @Override
    public boolean existId(String id) {
        return mIds.contains(id);
    }

    @Override
    public void terminate() {
    }
}
