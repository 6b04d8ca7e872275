/*
 * Writes a transaction by calling each writer in order on the same target, with no separator
 * between their outputs. Through AbstractTransactionOutputStreamWriter, toString and toBytes
 * collect that combined stream output in a buffer, using ISO-8859-1 until setCharset changes it.
 * The writers are registered as children for resources and setter propagation. copy copies every
 * writer into the clone.
 */
package com.brirodor.server.io.common;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class SequenceTransactionWriter extends AbstractTransactionOutputStreamWriter
{
    private TransactionWriter[] mTrxWriters;

    public SequenceTransactionWriter(TransactionWriter[] trxWriters)
    {
        mTrxWriters = trxWriters;
        for (TransactionWriter tw : mTrxWriters)
            registerChild(tw);
    }

    @Override
    public TransactionWriter copy()
    {
        SequenceTransactionWriter copy = (SequenceTransactionWriter) super.copy();
        copy.mTrxWriters = new TransactionWriter[mTrxWriters.length];
        for (int i = 0; i < mTrxWriters.length; i++)
        {
            copy.mTrxWriters[i] = mTrxWriters[i].copy();
            // The clone starts with an empty child list, so registering the copies makes the
            // clone's setters reach them and not the original writers.
            copy.registerChild(copy.mTrxWriters[i]);
        }
        return copy;
    }

    @Override
    public void write(OutputStream os, Transaction trx) throws DataFormatException, IOException
    {
        // Each writer renders on its own; this class adds nothing between the parts.
        for (TransactionWriter tw : mTrxWriters)
            tw.write(os, trx);
    }

    @Override
    public void write(Writer writer, Transaction trx) throws DataFormatException, IOException
    {
        for (TransactionWriter tw : mTrxWriters)
            tw.write(writer, trx);
    }
}
