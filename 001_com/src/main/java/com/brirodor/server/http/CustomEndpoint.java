/*
 * Extends Jetty's plain socket endpoint with two optional features: an end-of-transmission byte
 * and dump files for raw traffic. When the EOT byte arrives as the last byte read, it is removed
 * and turned into end of stream. fill applies the EOT rule and then copies the newly read bytes to
 * the request dump, and flush copies whatever the superclass wrote from each buffer to the
 * response dump. Dump files are opened in the constructor only when trace logging is on for the
 * matching per-connector logger, and are closed on output shutdown or close.
 */
package com.brirodor.server.http;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.SelectChannelEndPoint;
import org.eclipse.jetty.io.SelectorManager;
import org.eclipse.jetty.util.thread.Scheduler;

class CustomEndpoint extends SelectChannelEndPoint {
    private static final Logger LOG = Logger.getLogger(CustomEndpoint.class);

    private final String mName;
    /**
     * Null means no EOT handling.
     */
    private final Byte mEotByte;
    /**
     * Null when no dump file was configured, trace is off for its logger, or the file could not be
     * opened; dump ignores null streams.
     */
    private final OutputStream mRequestDumpStream;
    private final OutputStream mResponseDumpStream;

    /**
     * Scratch array reused by dump and grown to the largest length seen; dump is synchronized
     * because request and response dumping share it.
     */
    private byte[] mBuffer;
    /**
     * Once set, every later fill returns -1 at once without reading the socket.
     */
    private boolean mIsEot;

    CustomEndpoint(
            final String name,
            final SocketChannel channel,
            final SelectorManager.ManagedSelector selector,
            final SelectionKey key,
            final Scheduler scheduler,
            final long idleTimeout,
            final Byte eotByte,
            final File requestDumpFile,
            final File responseDumpFile) {
        super(channel, selector, key, scheduler, idleTimeout);

        mName = name;
        mEotByte = eotByte;

        OutputStream requests = null;
        OutputStream responses = null;
        if (requestDumpFile != null) {
            final Logger log = Logger.getLogger("com.brirodor.server.service.component.stream.Stream2DumpFile." + mName + ".request");
            if (log.isTraceEnabled()) {
                try {
                    // The class-wide lock serialises choosing the next free file and opening it
                    // across all endpoints, so concurrent constructors do not interleave between
                    // the two steps.
                    synchronized(CustomEndpoint.class) {
                        requests = new BufferedOutputStream(new FileOutputStream(SysTool.getNextFreeFile(requestDumpFile)));
                    }
                } catch (IOException e) {
                    // A failure only leaves this dump off; the endpoint still works.
                    LOG.log(LogCode.DBG_ERROR, "could not create dump file for request: " + e.getMessage());
                }
            }
        }
        if (responseDumpFile != null) {
            final Logger log = Logger.getLogger("com.brirodor.server.service.component.stream.Stream2DumpFile." + mName + ".response");
            if (log.isTraceEnabled()) {
                try {
                    synchronized(CustomEndpoint.class) {
                        responses = new BufferedOutputStream(new FileOutputStream(SysTool.getNextFreeFile(responseDumpFile)));
                    }
                } catch (IOException e) {
                    LOG.log(LogCode.DBG_ERROR, "could not create dump file for response: " + e.getMessage());
                }
            }
        }
        mRequestDumpStream = requests;
        mResponseDumpStream = responses;
    }

    @Override
    public int fill(final ByteBuffer buffer) throws IOException {
        if (mIsEot) return -1;
        int n = super.fill(buffer);
        if (n <= 0) return n;

        // strip a trailing end-of-transmission byte and report end of stream afterwards
        if (mEotByte != null) {
            // fill appends after the old limit, so the n new bytes are the last n before the
            // limit; checking the final byte therefore looks only at data just read.
            final int limit = buffer.limit();
            if (limit > 0) {
                final int start = buffer.position();
                try {
                    buffer.position(limit - 1);
                    if (buffer.get() == mEotByte) {
                        mIsEot = true;
                        // If the EOT byte was the only byte read, the caller sees end of stream at
                        // once; e.g. reading 5 bytes ending in EOT returns 4 and moves the limit
                        // back by one.
                        if (n == 1) {
                            n = -1;
                        } else {
                            n = n - 1;
                        }
                        buffer.limit(limit - 1);
                    }
                } finally {
                    // Restoring the position leaves the readable content unchanged apart from the
                    // shortened limit.
                    buffer.position(start);
                }
            }
        }

        // limit - n is where the new bytes start, even after stripping, because limit and n both
        // dropped by one; when n became -1, dump writes nothing because len is not positive.
        dump(mRequestDumpStream, buffer, buffer.limit() - n, n);

        return n;
    }

    @Override
    public boolean flush(final ByteBuffer... buffers) throws IOException {
        if (mResponseDumpStream == null) return super.flush(buffers);

        // Positions are recorded first because the superclass advances each position by what it
        // writes; e.g. a buffer at 0 that sits at 120 after the flush dumps bytes 0 to 119, and a
        // partial write dumps only the part actually sent.
        final int[] starts = new int[buffers.length];
        for (int i = 0; i < starts.length; ++i) {
            starts[i] = buffers[i].position();
        }
        final boolean flushed = super.flush(buffers);
        for (int i = 0; i < starts.length; ++i) {
            final ByteBuffer b = buffers[i];
            final int p = starts[i];
            dump(mResponseDumpStream, b, p, b.position() - p);
        }
        return flushed;
    }

    @Override
    public void shutdownOutput() {
        super.shutdownOutput();
        // Both shutdownOutput and close call this, so the dump streams can be closed more than
        // once.
        closeDumps();
    }

    @Override
    public void close() {
        super.close();
        closeDumps();
    }

    private void closeDumps() {
        if (mRequestDumpStream != null) {
            try {
                mRequestDumpStream.close();
            } catch (IOException e) {
                LOG.log(LogCode.DBG_ERROR, "could not close dump file for request: " + SysTool.getMessageOrStackTrace(e));
            }
        }
        if (mResponseDumpStream != null) {
            try {
                mResponseDumpStream.close();
            } catch (IOException e) {
                LOG.log(LogCode.DBG_ERROR, "could not close dump file for response: " + SysTool.getMessageOrStackTrace(e));
            }
        }
    }

    /**
     * Copies len bytes from absolute index start into the scratch array and writes them, restoring
     * the buffer's position so the caller's view is unchanged; a negative start or non-positive
     * len is ignored, and write errors are logged rather than thrown.
     */
    private synchronized void dump(final OutputStream os, final ByteBuffer buffer, final int start, final int len) {
        if (os == null) return;
        if (start < 0) return;
        if (len <= 0) return;

        try {
            if (mBuffer == null || mBuffer.length < len) {
                mBuffer = new byte[len];
            }
            final int p = buffer.position();
            try {
                buffer.position(start);
                buffer.get(mBuffer, 0, len);
            } finally {
                buffer.position(p);
            }
            os.write(mBuffer, 0, len);
        } catch (IOException e) {
            LOG.log(LogLevel.ERROR, LogCode.SRV_1000, new Object[] { String.format("[%s] could not write to dump file: %s", mName, e.getMessage()) });
        }
    }
}
