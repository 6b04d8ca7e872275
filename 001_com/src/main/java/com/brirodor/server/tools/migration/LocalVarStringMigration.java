/*
 * Reads and writes one index record whose key is a byte string held in a slot of fixed width
 * keyLen: an int index, an int key length, the key bytes padded with zeros to keyLen, and from
 * version 4 on an 8-byte time. Because the key slot always has the same width, consecutive records
 * stay aligned.
 */
package com.brirodor.server.tools.migration;

import com.brirodor.server.provider.localvar.LocalVarException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;

public class LocalVarStringMigration implements LocalVarObjectMigration {

    private static final int LV_VERSION_WITH_TIME_IN_INDEX = 4;

    private static final int IDX_SIZE = Integer.SIZE / 8;

    private static final int KEY_LEN_SIZE = Integer.SIZE / 8;

    private static final int TIME_SIZE = Long.SIZE / 8;

    private static final int IO_OBJECTS_SIZE_WITHOUT_TIME = IDX_SIZE + KEY_LEN_SIZE;

    private static final int IO_OBJECTS_SIZE_WITH_TIME = IDX_SIZE + KEY_LEN_SIZE + TIME_SIZE;

    /**
     * Key bytes are turned into a string with the platform default charset, so getKeyAsString and
     * getPathIndex depend on the JVM setting.
     */
    private static final Charset DEF_CHARSET = Charset.defaultCharset();

    private int mIdx = -1;

    private byte[] mKey = null;

    private String mKeyString = null;

    private long mTime = -1;

    public LocalVarStringMigration() {}

    public int getLocalVarTypeHashCode() {
        return "com.brirodor.bos.server.LocalVarString".hashCode();
    }

    public void readKey(DataInput in, int keyLen, int version) throws LocalVarException, IOException {
        int len = in.readInt();
        // Accepts only lengths from 1 to keyLen; the unused rest of the slot is skipped so the
        // next field is read at the right offset.
        if (len > 0 && len <= keyLen) {
            mKey = new byte[len];
            in.readFully(mKey, 0, len);
            if (len < keyLen) {
                in.skipBytes(keyLen - len);
            }
        } else {
            throw new LocalVarException("invalid key length " + len + ", expected: " + keyLen);
        }
        mKeyString = new String(mKey, DEF_CHARSET);
    }

    public void read(DataInput in, int keyLen, int version) throws LocalVarException, IOException {
        mIdx = in.readInt();
        readKey(in, keyLen, version);
        if (version >= LV_VERSION_WITH_TIME_IN_INDEX) {
            mTime = in.readLong();
        }
    }

    public void writeKey(DataOutput out, int keyLen, int version) throws LocalVarException, IOException {
        // Rejects a null, empty or over-long key; shorter keys are padded with zero bytes up to
        // keyLen, matching the skip in readKey.
        if (mKey != null && mKey.length > 0) {
            int len = mKey.length;
            if (len <= keyLen) {
                out.writeInt(len);
                out.write(mKey, 0, len);
                for (int i = len; i < keyLen; i++) {
                    out.write(0);
                }
            } else {
                throw new LocalVarException("key too long: " + len + " - max.: " + keyLen);
            }
        } else {
            throw new LocalVarException("empty key");
        }
    }

    public void write(DataOutput out, int keyLen, int version) throws LocalVarException, IOException {
        out.writeInt(mIdx);
        writeKey(out, keyLen, version);
        if (version >= LV_VERSION_WITH_TIME_IN_INDEX) {
            out.writeLong(mTime);
        }
    }

    /**
     * Adds the fixed fields to the key slot: with keyLen 32 this gives 32 + 8 = 40 bytes before
     * version 4 and 32 + 16 = 48 from version 4 on.
     */
    public int getRequiredSpace(int keyLen, int version) {
        return keyLen + (version >= LV_VERSION_WITH_TIME_IN_INDEX ? IO_OBJECTS_SIZE_WITH_TIME : IO_OBJECTS_SIZE_WITHOUT_TIME);
    }

    public int getPathIndex(int pathCount) {
        long hash = mKeyString.hashCode();
        // Treats the hash as an unsigned 32-bit value, so for a positive pathCount the result lies
        // in 0 to pathCount - 1; a hash of -1 becomes 4294967295, which with 3 paths gives path 0.
        if (hash < 0) {
            hash += 4294967296L;
        }
        return (int)(hash % pathCount);
    }

    public int getIndex() {
        return mIdx;
    }

    public String getKeyAsString() {
        return mKeyString;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }
}
