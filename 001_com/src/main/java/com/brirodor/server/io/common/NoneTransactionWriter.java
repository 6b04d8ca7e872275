/*
 * Singleton writer that produces no output for any transaction. toString gives an empty string and
 * toBytes an empty array, and write and prefix calls write nothing. Postfix and flush calls still
 * flush the target, so output already buffered there by other writers reaches its destination.
 * Setters discard their arguments, and getCharset always reports UTF-8.
 */
package com.brirodor.server.io.common;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.shared.configuration.Resource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.Set;

public class NoneTransactionWriter implements TransactionWriter
{
    private static final TransactionWriter sInstance = new NoneTransactionWriter();
    private static final Set<Resource> NO_RESOURCE = Collections.emptySet();
    /**
     * Shared empty array returned for every transaction.
     */
    private static final byte[] NO_BYTE = new byte[0];

    public static TransactionWriter getInstance()
    {
        return sInstance;
    }

    private NoneTransactionWriter()
    {
    }

    @Override
    public TransactionWriter copy()
    {
        return this;
    }

    @Override
    public String toString(Transaction trx)
    {
        // Empty rather than null, so AbstractTransactionWriter-style callers that skip null still
        // get a string of length zero.
        return "";
    }

    @Override
    public byte[] toBytes(Transaction trx)
    {
        return NO_BYTE;
    }

    @Override
    public void write(OutputStream os, Transaction trx)
    {
    }

    @Override
    public void write(Writer writer, Transaction trx)
    {
    }

    @Override
    public void writePrefix(OutputStream os)
    {
    }

    @Override
    public void writePrefix(Writer writer)
    {
    }

    @Override
    public void writePostfix(OutputStream os) throws IOException
    {
        // Flushes although nothing was written, matching the postfix behaviour of
        // AbstractTransactionWriter.
        os.flush();
    }

    @Override
    public void writePostfix(Writer writer) throws IOException
    {
        writer.flush();
    }

    @Override
    public void flush(OutputStream os) throws IOException
    {
        os.flush();
    }

    @Override
    public void flush(Writer writer) throws IOException
    {
        writer.flush();
    }

    @Override
    public boolean doWrite(Transaction trx)
    {
        // Reports every transaction as writable; the output is empty anyway.
        return true;
    }

    @Override
    public void setSortedVariables(boolean sortedVariables)
    {
    }

    @Override
    public void setLogPrefix(String logPrefix)
    {
    }

    @Override
    public void setCharset(String charset)
    {
    }

    @Override
    public String getCharset()
    {
        // A fixed name, because setCharset stores nothing.
        return "UTF-8";
    }

    @Override
    public Set<Resource> getResources()
    {
        return NO_RESOURCE;
    }
}
