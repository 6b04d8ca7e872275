/*
 * Reads one transaction by running a fixed list of readers in turn on the same input stream, each
 * one continuing where the previous one stopped. The readers are registered as children, so
 * charset and log prefix reach them, and their resources and project names are merged into this
 * reader. copy copies every reader and registers the copies.
 */
package com.brirodor.server.io.common;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;

import java.io.IOException;
import java.io.InputStream;

public class SequenceTransactionReader extends AbstractTransactionReader
{
    private TransactionReader[] mReaders;

    public SequenceTransactionReader(TransactionReader[] readers)
    {
        mReaders = readers;
        for (TransactionReader tr : mReaders)
            registerChild(tr);
    }

    @Override
    public TransactionReader copy()
    {
        SequenceTransactionReader copy = (SequenceTransactionReader) super.copy();
        // super.copy left the clone with an empty child list, so registering the copies here makes
        // setters reach the copies and not the originals.
        copy.mReaders = new TransactionReader[mReaders.length];
        for (int i = 0; i < mReaders.length; i++)
        {
            copy.mReaders[i] = mReaders[i].copy();
            copy.registerChild(copy.mReaders[i]);
        }
        return copy;
    }

    @Override
    public void read(InputStream is, Transaction trx) throws DataFormatException, IOException
    {
        // All readers share the stream position, so the array order must match the order of the
        // data.
        for (TransactionReader r : mReaders)
            r.read(is, trx);
    }
}
