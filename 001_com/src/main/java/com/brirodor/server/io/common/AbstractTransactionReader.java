/*
 * Base for transaction readers. Byte-array and string input are wrapped in a ByteArrayInputStream
 * and passed to the subclass's stream read. Resources and project names are collected from the
 * reader itself and from its registered child readers. Log prefix and charset setters pass their
 * value on to the children registered at that moment. copy clones the fields but gives the clone
 * an empty child list, so a subclass copy must register its copied children itself.
 */
package com.brirodor.server.io.common;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.shared.configuration.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractTransactionReader implements TransactionReader
{
    /**
     * Encoding used by read(String) while mCharset is null.
     */
    private static final Charset DEF_CHARSET = Charset.defaultCharset();

    private final Set<Resource> mResources = new HashSet<>();
    private final Set<String> mProjectNames = new HashSet<>();
    protected String mLogPrefix;
    protected String mCharset;
    private List<TransactionReader> mChildren = new ArrayList<TransactionReader>();

    public TransactionReader copy()
    {
        try
        {
            AbstractTransactionReader copy = (AbstractTransactionReader) super.clone();
            // Without a fresh list the clone would share the original's children, and its setters
            // would reach the original's readers.
            copy.mChildren = new ArrayList<TransactionReader>();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void read(byte[] b, Transaction trx) throws DataFormatException, IOException
    {
        // Null or empty input returns without touching trx, so the stream read never sees an empty
        // array.
        if (b == null || b.length == 0)
            return;
        read(new ByteArrayInputStream(b), trx);
    }

    @Override
    public void read(String s, Transaction trx) throws DataFormatException, IOException
    {
        if (s == null || s.isEmpty())
            return;
        // An unknown charset name makes getBytes throw UnsupportedEncodingException, which is an
        // IOException.
        read(new ByteArrayInputStream(mCharset == null ? s.getBytes(DEF_CHARSET) : s.getBytes(mCharset)), trx);
    }

    @Override
    public Set<Resource> getResources()
    {
        return mResources;
    }

    @Override
    public Set<String> getProjectNames()
    {
        return mProjectNames;
    }

    @Override
    public void setLogPrefix(String logPrefix)
    {
        mLogPrefix = logPrefix;
        // Only children registered before this call receive the prefix.
        for (TransactionReader child : mChildren)
            child.setLogPrefix(logPrefix);
    }

    @Override
    public void setCharset(String charset)
    {
        mCharset = charset;
        for (TransactionReader child : mChildren)
            child.setCharset(charset);
    }

    protected void registerResource(Resource resource)
    {
        mResources.add(resource);
    }

    protected void registerProject(String projectName)
    {
        mProjectNames.add(projectName);
    }

    protected void registerChild(TransactionReader child)
    {
        mChildren.add(child);
        // The child's sets are merged once, at registration; entries the child adds later are not
        // picked up.
        mResources.addAll(child.getResources());
        mProjectNames.addAll(child.getProjectNames());
    }
}
