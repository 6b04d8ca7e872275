/*
 * Stateless singleton reader that accepts any input and leaves the transaction untouched. Every
 * read and setter does nothing, and the resource and project sets are empty. copy returns the same
 * instance because there is no state to duplicate.
 */
package com.brirodor.server.io.common;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.shared.configuration.Resource;

import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

public class NoneTransactionReader implements TransactionReader
{
    private static final TransactionReader sInstance = new NoneTransactionReader();
    /**
     * Collections.emptySet is immutable, so a caller adding to the returned set gets
     * UnsupportedOperationException.
     */
    private static final Set<Resource> NO_RESOURCE = Collections.emptySet();
    private static final Set<String> NO_PROJECT = Collections.emptySet();

    public static TransactionReader getInstance()
    {
        return sInstance;
    }

    private NoneTransactionReader()
    {
    }

    @Override
    public TransactionReader copy()
    {
        // With no fields, a separate copy would behave identically, so the shared instance is
        // returned.
        return this;
    }

    @Override
    public void read(InputStream is, Transaction trx)
    {
    }

    @Override
    public void read(byte[] b, Transaction trx)
    {
    }

    @Override
    public void read(String s, Transaction trx)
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
    public Set<Resource> getResources()
    {
        return NO_RESOURCE;
    }

    @Override
    public Set<String> getProjectNames()
    {
        return NO_PROJECT;
    }
}
