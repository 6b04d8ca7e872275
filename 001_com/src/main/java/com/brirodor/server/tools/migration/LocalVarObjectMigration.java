/*
 * Defines how a migration tool reads, writes and sizes one index record of a given key type. The
 * key length and the index file version are passed into every serialization call, so each
 * implementation can decide which fields exist.
 */
package com.brirodor.server.tools.migration;

import com.brirodor.server.provider.localvar.LocalVarException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface LocalVarObjectMigration {

    public int getLocalVarTypeHashCode();

    public void readKey(DataInput in, int keyLen, int version) throws LocalVarException, IOException;

    public void read(DataInput in, int keyLen, int version) throws LocalVarException, IOException;

    public void writeKey(DataOutput out, int keyLen, int version) throws LocalVarException, IOException;

    public void write(DataOutput out, int keyLen, int version) throws LocalVarException, IOException;

    public int getRequiredSpace(int keyLen, int version);

    public int getPathIndex(int pathCount);

    public int getIndex();

    public String getKeyAsString();

    public long getTime();

    public void setTime(long time);
}
