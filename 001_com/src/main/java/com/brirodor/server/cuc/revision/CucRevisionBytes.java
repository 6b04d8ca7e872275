package com.brirodor.server.cuc.revision;

import com.brirodor.server.cuc.pool.CucBytes;

import java.io.IOException;

/**
 * Caches the zip contents of one revision. deleteBytes drops the cache so the next getBytes reads
 * the store again.
 */
class CucRevisionBytes implements CucBytes {

    /** The {@code CucRevision} to get the bytes from */
    private final CucRevision mCucRevision;

    /** Bytes (may be {@code null}) */
    private byte[] mBytes;

    /**
     * Constructor for a new {@code CucRevisionBytes}.
     *
     * @param cucRevision {@code CucRevision} to get the bytes from
     */
    CucRevisionBytes(CucRevision cucRevision) {
        super();
        mCucRevision = cucRevision;
    }

    /**
     * @see CucBytes#getBytes()
     */
    @Override
    public synchronized byte[] getBytes() throws IOException {
        // The first call reads from the store. Later calls return the same cached array until
        // deleteBytes.
        if (mBytes == null) {
            mBytes = mCucRevision.getBytes();
        }
        return mBytes;
    }

    /**
     * @see CucBytes#deleteBytes()
     */
    @Override
    public synchronized void deleteBytes() {
        mBytes = null;
    }
}
