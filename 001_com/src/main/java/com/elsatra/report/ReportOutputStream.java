package com.elsatra.report;

import com.elsatra.InternalObjectQueue;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * ReportOutputStream class
 */
class ReportOutputStream implements ObjectOutput {

    private static final String EXCEPTION_MSG = "queue is closed";
    private InternalObjectQueue mQueue = null;

    /**
     * ReportOutputStream constructor
     *
     * @param queue InternalObjectQueue object to which messages are
     *              sent
     */
    public ReportOutputStream(InternalObjectQueue queue) {
        if (queue == null) {
            throw new NullPointerException();
        }
        this.mQueue = queue;
    }

    /* (non-Javadoc)
     * @see java.io.ObjectOutput#writeObject(java.lang.Object)
     */
    @Override
    public void writeObject(Object object) throws IOException {
        if (this.mQueue == null) {
            throw new IOException(EXCEPTION_MSG);
        }
        this.mQueue.writeObject(object);
    }

    /* (non-Javadoc)
     * @see java.io.ObjectOutput#close()
     */
    @Override
    public void close() throws IOException {
        if (this.mQueue == null) {
            throw new IOException(EXCEPTION_MSG);
        }
        this.mQueue = null;
    }

    /* (non-Javadoc)
     * @see java.io.ObjectOutput#flush()
     */
    @Override
    public void flush() throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.ObjectOutput#write(byte[], int, int)
     */
    @Override
    public void write(byte[] buf, int off, int len) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.ObjectOutput#write(byte[])
     */
    @Override
    public void write(byte[] buf) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.ObjectOutput#write(int)
     */
    @Override
    public void write(int b) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeBoolean(boolean)
     */
    @Override
    public void writeBoolean(boolean v) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeByte(int)
     */
    @Override
    public void writeByte(int v) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeBytes(java.lang.String)
     */
    @Override
    public void writeBytes(String s) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeChar(int)
     */
    @Override
    public void writeChar(int v) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeChars(java.lang.String)
     */
    @Override
    public void writeChars(String s) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeDouble(double)
     */
    @Override
    public void writeDouble(double v) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeFloat(float)
     */
    @Override
    public void writeFloat(float v) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeInt(int)
     */
    @Override
    public void writeInt(int v) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeLong(long)
     */
    @Override
    public void writeLong(long v) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeShort(int)
     */
    @Override
    public void writeShort(int v) throws IOException {

    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeUTF(java.lang.String)
     */
    @Override
    public void writeUTF(String str) throws IOException {

    }

}
