/*
 * Supplies the bytes of a serialized CUC by reading the given file again on each getBytes call, so
 * callers get the file's current contents rather than a held copy.
 */
package com.brirodor.server.cuc.file;

import com.elsatra.common.SysTool;
import com.brirodor.server.cuc.pool.CucBytes;

import java.io.File;
import java.io.IOException;

/**
 * Serialized client use case (CUCX).
 */

public class CucFileBytes implements CucBytes
{
    public CucFileBytes(File mdrFile) throws IOException
    {
        mMdrFile = mdrFile;
    }

	public byte[] getBytes() throws IOException
    {
        return SysTool.readBytes(mMdrFile);
    }

    public void deleteBytes() {

    }

    private final File mMdrFile;
}
