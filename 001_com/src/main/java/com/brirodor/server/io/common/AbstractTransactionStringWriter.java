/*
 * Base for writers whose output is defined by toString. Bytes, stream output and the stream prefix
 * are all derived by encoding that string with mCharset, or with the JVM default charset when
 * mCharset is null. copy gives the clone its own reusable string writer for prefixes.
 */
package com.brirodor.server.io.common;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.shared.io.SimpleStringWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class AbstractTransactionStringWriter extends AbstractTransactionWriter
{
    private static final Charset DEF_CHARSET = Charset.defaultCharset();
    /**
     * Shared empty array returned when toString yields null.
     */
    private static final byte[] NO_BYTE = new byte[0];

    private SimpleStringWriter mReusedStringWriter = new SimpleStringWriter();

    protected AbstractTransactionStringWriter(String charset)
    {
        super(charset);
    }

    @Override
    public TransactionWriter copy()
    {
        AbstractTransactionStringWriter copy = (AbstractTransactionStringWriter) super.copy();
        // Otherwise the copy and the original would build prefixes in the same buffer.
        copy.mReusedStringWriter = new SimpleStringWriter();
        return copy;
    }

    /**
     * Prepares a text representation of the provided transaction in a byte array according to the charset setting and
     * returns it.
     *
     * @param trx
     * @return a byte array containing a text representation of the provided transaction
     * @throws UnsupportedEncodingException
     */
    @Override
    public byte[] toBytes(Transaction trx) throws DataFormatException, IOException
    {
        // For example, a ConstantTransactionWriter built with a null value returns NO_BYTE here,
        // so write(OutputStream) writes zero bytes.
        String str = toString(trx);
        if (str == null)
            return NO_BYTE;
        return mCharset == null ? str.getBytes(DEF_CHARSET) : str.getBytes(mCharset);
    }

    @Override
    public void write(OutputStream os, Transaction trx) throws DataFormatException, IOException
    {
        // Each call renders and encodes the whole string again.
        os.write(toBytes(trx));
    }

    @Override
    public void writePrefix(OutputStream os) throws IOException
    {
        // The buffer is reused across calls, so it is reset to keep an earlier prefix from being
        // repeated.
        mReusedStringWriter.reset();
        writePrefix(mReusedStringWriter);
        String prefix = mReusedStringWriter.toString();
        // An empty prefix writes nothing to os.
        if (prefix.length() > 0)
            os.write(mCharset == null ? prefix.getBytes(DEF_CHARSET) : prefix.getBytes(mCharset));
    }
}
