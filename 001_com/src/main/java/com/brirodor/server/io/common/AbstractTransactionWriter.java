package com.brirodor.server.io.common;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.shared.configuration.Resource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base writer with these defaults: prefixes are empty, postfix and flush only flush, and doWrite
 * accepts every transaction. Log prefix, charset and the sorted flag are passed on to registered
 * children.
 */
public abstract class AbstractTransactionWriter implements TransactionWriter
{
    private final Set<Resource> mResources = new HashSet<>();
    protected String mLogPrefix;
    protected String mCharset;
    protected boolean mSortedVariables;

    private List<TransactionWriter> mChildren = new ArrayList<TransactionWriter>();

    protected AbstractTransactionWriter(String charset)
    {
        mCharset = charset;
    }

    public TransactionWriter copy()
    {
        try
        {
            // Shallow clone: mResources stays shared with the original. The child list is reset so
            // the copy's setters never reach the original's children. A subclass must register its
            // copied children again.
            AbstractTransactionWriter copy = (AbstractTransactionWriter) super.clone();
            copy.mChildren = new ArrayList<TransactionWriter>();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a text representation of the provided transaction as prepared by method <em>toString()</em> to the
     * writer as long as it is not null.
     *
     * @param writer
     * @param trx
     * @throws IOException
     * @throws DataFormatException
     */
    @Override
    public void write(Writer writer, Transaction trx) throws DataFormatException, IOException
    {
        String str = toString(trx);
        // A null result from toString writes nothing.
        if (str != null)
            writer.write(str);
    }

    /**
     * Adds to the provided stream a prefix.
     *
     * @param os
     * @throws IOException
     */
    @Override
    public void writePrefix(OutputStream os) throws IOException
    {

    }

    /**
     * Adds to the provided stream a prefix.
     *
     * @param writer
     * @throws IOException
     */
    @Override
    public void writePrefix(Writer writer) throws IOException
    {
    }

    /**
     * Adds to the provided stream a postfix.
     *
     * @param os
     * @throws IOException
     */
    @Override
    public void writePostfix(OutputStream os) throws IOException
    {
        // No trailing content by default; only the flush happens.
        os.flush();
    }

    /**
     * Adds to the provided stream a postfix.
     *
     * @param writer
     * @throws IOException
     */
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
        // Every transaction is written unless a subclass overrides this.
        return true;
    }

    @Override
    public Set<Resource> getResources()
    {
        return mResources;
    }

    @Override
    public void setLogPrefix(String logPrefix)
    {
        mLogPrefix = logPrefix;
        for (TransactionWriter child : mChildren)
            child.setLogPrefix(logPrefix);
    }

    @Override
    public void setCharset(String charset)
    {
        mCharset = charset;
        for (TransactionWriter child : mChildren)
            child.setCharset(charset);
    }

    @Override
    public String getCharset()
    {
        // Can be null when constructed without a charset. AbstractTransactionStringWriter then
        // encodes with the JVM default.
        return mCharset;
    }

    @Override
    public void setSortedVariables(boolean sortedVariables)
    {
        mSortedVariables = sortedVariables;
        for (TransactionWriter child : mChildren)
            child.setSortedVariables(sortedVariables);
    }

    protected void registerResource(Resource resource)
    {
        mResources.add(resource);
    }

    protected void registerChild(TransactionWriter child)
    {
        mChildren.add(child);
        // A snapshot of the child's resources at registration time; later additions to the child
        // are not seen.
        mResources.addAll(child.getResources());
    }
}
