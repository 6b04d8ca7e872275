/*
 * Adapts an InternalObjectQueue to the ObjectInput interface so that objects can be read from the
 * queue. readObject hands each call to the queue, and close detaches the queue; after that,
 * readObject and close both throw IOException. The byte and primitive reads never touch the queue
 * and return fixed values: -1 from read, 0 or false from most others, null from readLine and
 * readUTF.
 */
package com.elsatra.report;

import com.elsatra.InternalObjectQueue;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * ReportInputStream class: reads the objects of an InternalObjectQueue
 * (the counterpart of ReportOutputStream)
 */
class ReportInputStream implements ObjectInput {

    private static final String EXCEPTION_MSG = "queue is closed";
    /**
     * Null means the stream is closed; the constructor never leaves it null, so only close sets
     * it.
     */
    private InternalObjectQueue mQueue = null;

    /**
     * ReportInputStream constructor
     *
     * @param queue InternalObjectQueue object from which messages are
     *              read
     */
    public ReportInputStream(InternalObjectQueue queue) {
        // Refusing null here keeps null free to mean "closed" in later calls.
        if (queue == null) {
            throw new NullPointerException();
        }
        this.mQueue = queue;
    }

    @Override
    public Object readObject() throws IOException {
        if (this.mQueue == null) {
            throw new IOException(EXCEPTION_MSG);
        }
        // Reads block or not exactly as the queue's readObject does; this class adds no buffering.
        return this.mQueue.readObject();
    }

    @Override
    public void close() throws IOException {
        // A second close is an error rather than a no-op, so callers must close exactly once.
        if (this.mQueue == null) {
            throw new IOException(EXCEPTION_MSG);
        }
        this.mQueue = null;
    }

    /**
     * Returning -1 tells a byte-oriented caller the stream is at its end, since only whole objects
     * travel through the queue.
     */
    @Override
    public int read() throws IOException { return -1; }

    @Override
    public int read(byte[] b) throws IOException { return -1; }

    @Override
    public int read(byte[] b, int off, int len) throws IOException { return -1; }

    @Override
    public long skip(long n) throws IOException { return 0; }

    @Override
    public int available() throws IOException { return 0; }

    /**
     * Leaves the array unchanged instead of filling it or throwing EOFException.
     */
    @Override
    public void readFully(byte[] b) throws IOException { }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException { }

    @Override
    public int skipBytes(int n) throws IOException { return 0; }

    @Override
    public boolean readBoolean() throws IOException { return false; }

    @Override
    public byte readByte() throws IOException { return 0; }

    @Override
    public int readUnsignedByte() throws IOException { return 0; }

    @Override
    public short readShort() throws IOException { return 0; }

    @Override
    public int readUnsignedShort() throws IOException { return 0; }

    @Override
    public char readChar() throws IOException { return 0; }

    @Override
    public int readInt() throws IOException { return 0; }

    @Override
    public long readLong() throws IOException { return 0; }

    @Override
    public float readFloat() throws IOException { return 0; }

    @Override
    public double readDouble() throws IOException { return 0; }

    @Override
    public String readLine() throws IOException { return null; }

    @Override
    public String readUTF() throws IOException { return null; }
}
