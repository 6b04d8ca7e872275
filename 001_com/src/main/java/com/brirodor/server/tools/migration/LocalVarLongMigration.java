/*
 * Reads and writes one index record whose key is a long: an int index, the 8-byte key, and from
 * version 4 on an 8-byte time. The keyLen argument is not used because the key size is fixed, and
 * read and write follow the same field order.
 */
package com.brirodor.server.tools.migration;

import com.brirodor.server.provider.localvar.LocalVarException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LocalVarLongMigration implements LocalVarObjectMigration {

    private static final int LV_VERSION_WITH_TIME_IN_INDEX = 4;

    private static final int IDX_SIZE = Integer.SIZE / 8;

    private static final int KEY_SIZE = Long.SIZE / 8;

    private static final int TIME_SIZE = Long.SIZE / 8;

    private static final int IO_OBJECTS_SIZE_WITHOUT_TIME = IDX_SIZE + KEY_SIZE;

    private static final int IO_OBJECTS_SIZE_WITH_TIME = IDX_SIZE + KEY_SIZE + TIME_SIZE;

    private int mIdx = -1;

    private long mPAN = 0;

    /**
     * Stays -1 when a record of a version below 4 is read, since those records store no time.
     */
    private long mTime = -1;

    public LocalVarLongMigration() {}

    public int getLocalVarTypeHashCode() {
        return "com.brirodor.bos.server.LocalVarLong".hashCode();
    }

    public void readKey(DataInput in, int keyLen, int version) throws LocalVarException, IOException {
        mPAN = in.readLong();
    }

    public void read(DataInput in, int keyLen, int version) throws LocalVarException, IOException {
        mIdx = in.readInt();
        readKey(in, keyLen, version);
        if (version >= LV_VERSION_WITH_TIME_IN_INDEX) {
            mTime = in.readLong();
        }
    }

    public void writeKey(DataOutput out, int keyLen, int version) throws LocalVarException, IOException {
        out.writeLong(mPAN);
    }

    public void write(DataOutput out, int keyLen, int version) throws LocalVarException, IOException {
        out.writeInt(mIdx);
        writeKey(out, keyLen, version);
        if (version >= LV_VERSION_WITH_TIME_IN_INDEX) {
            out.writeLong(mTime);
        }
    }

    /**
     * Counts only fixed fields: 4 + 8 = 12 bytes before version 4 and 12 + 8 = 20 bytes from
     * version 4 on.
     */
    public int getRequiredSpace(int keyLen, int version) {
        return version >= LV_VERSION_WITH_TIME_IN_INDEX ? IO_OBJECTS_SIZE_WITH_TIME : IO_OBJECTS_SIZE_WITHOUT_TIME;
    }

    /**
     * Spreads records over the data paths by the remainder of the key; with key 17 and 3 paths the
     * record goes to path 2.
     */
    public int getPathIndex(int pathCount) {
        return (int)(mPAN % pathCount);
    }

    public int getIndex() {
        return mIdx;
    }

    public String getKeyAsString() {
        return Long.toString(mPAN);
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }
}
