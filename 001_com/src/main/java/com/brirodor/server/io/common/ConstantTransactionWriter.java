/*
 * Writes the same fixed text for every transaction and ignores its content; a null value yields an
 * empty byte array and no output to a Writer.
 */
package com.brirodor.server.io.common;

import com.brirodor.server.core.Transaction;

public class ConstantTransactionWriter extends AbstractTransactionStringWriter
{
    private final String mValue;

    public ConstantTransactionWriter(String value, String charset)
    {
        super(charset);
        mValue = value;
    }

    @Override
    public String toString(Transaction trx)
    {
        return mValue;
    }
}
