package com.brirodor.server.io.common;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.shared.io.SimpleByteArrayOutputStream;

import java.io.IOException;
import java.io.Writer;

/**
 * In opposite to the parent class, this class uses the parent's output stream methods to implement the methods
 * toString(), toBytes(), and writePrefix().
 *
 */
public abstract class AbstractTransactionOutputStreamWriter extends AbstractTransactionWriter
{
    /**
     * Scratch buffer reused by toString, toBytes and writePrefix. Each call resets it first, so
     * content never carries over from an earlier call.
     */
    private SimpleByteArrayOutputStream mFormatOutputStream = new SimpleByteArrayOutputStream(8192);

    protected AbstractTransactionOutputStreamWriter()
    {
        // Output is assembled as ISO-8859-1 unless setCharset later replaces the charset.
        super("ISO-8859-1");
    }

    @Override
    public TransactionWriter copy()
    {
        AbstractTransactionOutputStreamWriter copy = (AbstractTransactionOutputStreamWriter) super.copy();
        // super.copy() is a shallow clone, so without a fresh buffer the copy and the original
        // would fill and reset the same bytes.
        copy.mFormatOutputStream = new SimpleByteArrayOutputStream(8192);
        return copy;
    }

    /**
     * Writes a text representation of the provided transaction into an individually created string and returns it.
     *
     * @param trx
     * @return a text representation of the provided transaction
     * @throws UnsupportedEncodingException
     * @throws DataFormatException
     * @throws IOException
     */
    @Override
    public String toString(Transaction trx) throws DataFormatException, IOException
    {
        mFormatOutputStream.reset();
        write(mFormatOutputStream, trx);
        // Flush before reading the buffer so anything a subclass still holds back ends up in it.
        flush(mFormatOutputStream);
        return mFormatOutputStream.toString(this.mCharset);
    }

    /**
     * Prepares a text representation of the provided transaction in a byte array according to the charset setting and
     * returns it.
     *
     * @param trx
     * @return a byte array containing a text representation of the provided transaction
     * @throws DataFormatException
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    @Override
    public byte[] toBytes(Transaction trx) throws DataFormatException, IOException
    {
        mFormatOutputStream.reset();
        write(mFormatOutputStream, trx);
        flush(mFormatOutputStream);
        return mFormatOutputStream.toByteArray();
    }

    /**
     * Adds to the provided writer stream a prefix.
     *
     * @param w
     * @throws IOException
     */
    @Override
    public void writePrefix(Writer w) throws IOException
    {
        mFormatOutputStream.reset();
        writePrefix(mFormatOutputStream);
        flush(mFormatOutputStream);
        // An empty prefix leaves the writer untouched.
        if (mFormatOutputStream.size() > 0)
            w.write(mFormatOutputStream.toString(this.mCharset));
    }
}
