/*
 * Sends mail debug output into the server log as trace entries, dropping it whenever trace logging
 * is off.
 */
package com.brirodor.server.mail;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.PrintStream;

/** Print stream for displaying mail debug output in the log file. */
class MailDebugPrintStream extends PrintStream {
    private static final Logger LOG = Logger.getLogger(MailDebugPrintStream.class);

    MailDebugPrintStream() { super(System.out); }

    /**
     * Each chunk becomes one trace entry, decoded with the platform default charset, so a line
     * split across writes shows up as separate entries.
     */
    @Override public void write(byte[] b, int off, int len) {
        if (LOG.isTraceEnabled()) LOG.log(LogCode.DBG_TRACE, new String(b, off, len));
    }

    @Override public void println(String x) {
        if (LOG.isTraceEnabled()) LOG.log(LogCode.DBG_TRACE, x);
    }

}
