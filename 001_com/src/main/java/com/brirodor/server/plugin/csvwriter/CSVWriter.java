/*
 * Writes CSV rows into a new file in the provider's current directory, with an optional comment
 * header, and can replace the finished file with a zip copy. The constructor picks the next free
 * file name, opens a buffered stream and writes the header. println quotes and escapes one row,
 * then hands it to write, which encodes it with the configured charset and adds the byte count to
 * mFileSize. close must be called to flush the stream, and with auto-zip enabled it also zips the
 * file and deletes the plain copy.
 */
package com.brirodor.server.plugin.csvwriter;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.provider.csvwriter.CSVWriterProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;

class CSVWriter {

    private static final String COMMENT_CHAR   = "#";
    private static final String COMMENT_PREFIX = COMMENT_CHAR+"   ";
    private static final String ZIP_EXT        = ".zip";

    private final Logger           mLog;
    private final File             mOutFile;
    private final OutputStream     mOutputStream;
    private final StringBuilder    mLineBuilder;
    private final char             mSepChar;
    private final char             mStrDelim;
    private final boolean          mAutoZip;
    private final Charset          mCharset;
    /**
     * Running count of encoded bytes handed to the stream, header included; until close these
     * bytes may still sit in the buffer rather than on disk.
     */
    private long                   mFileSize;

    CSVWriter(CSVWriterProvider provider,
              String projectName,
              String revision,
              Date date,
              Logger log) throws IOException
    {
        mLog          = log;
        mSepChar      = provider.getSepChar();
        mStrDelim     = provider.getStrDelim();
        mAutoZip      = provider.isAutoZip();
        mCharset      = provider.getCharset();
        mLineBuilder  = new StringBuilder(provider.getBufferReserve());

        final String filename = provider.getFileName(projectName, revision, date);

        // If anything in the try block throws, such as file creation or the header write, the
        // finally block calls close so an opened stream is not left behind; close tolerates fields
        // that are still null.
        boolean ok = false;
        try {
            // Locking the object returned by getCurDir() keeps the free-name lookup and the file
            // creation together, so two writers that use the same object cannot pick the same file
            // name.
            synchronized (provider.getCurDir()) {
                // get next free file must be atomic!
                mOutFile = SysTool.getNextFreeFile(new File(provider.getCurDir(), filename), false);
                // The stream buffer is the provider's buffer size plus its reserve, the same
                // reserve used as the initial line-builder capacity.
                mOutputStream = new BufferedOutputStream(new FileOutputStream(mOutFile), provider.getBufferSize()+provider.getBufferReserve());
            }
            // The header is a block of lines such as "#", "#   Filename:    data.csv" and "#
            // Revision:    3", closed by "#"; each line ends with SysTool.LINE_SEP.
            if (provider.hasComment()) {
                mLineBuilder.append(COMMENT_CHAR).append(SysTool.LINE_SEP);
                mLineBuilder.append(COMMENT_PREFIX).append("Filename:    ").append(mOutFile.getName()).append(SysTool.LINE_SEP);
                mLineBuilder.append(COMMENT_PREFIX).append(SysTool.LINE_SEP);
                mLineBuilder.append(COMMENT_PREFIX).append("Date:        ").append(date).append(SysTool.LINE_SEP);
                mLineBuilder.append(COMMENT_PREFIX).append("Projectname: ").append(projectName).append(SysTool.LINE_SEP);
                mLineBuilder.append(COMMENT_PREFIX).append("Revision:    ").append(revision).append(SysTool.LINE_SEP);
                mLineBuilder.append(COMMENT_CHAR).append(SysTool.LINE_SEP);
                // The header goes through write so that its bytes are counted in mFileSize.
                write(mLineBuilder.toString());
            }
            ok = true;
        }
        finally {
            if (!ok) {
                close();
            }
        }
    }

    long getFileSize() {
        return mFileSize;
    }

    void println(String[] values) throws IOException {
        // The builder is shared with the header and earlier rows, so it is emptied before each
        // row.
        mLineBuilder.setLength(0);
        for (int i=0, n=values.length; i<n; i++) {
            if (i > 0) {
                mLineBuilder.append(mSepChar);
            }
            final String val = values[i];
            if (val != null) {
                // Only values that contain the separator, the delimiter or a line break are
                // quoted. For example, with ';' and '"' the value a"b;c is written as "a""b;c",
                // while abc stays unquoted.
                if (val.indexOf(mSepChar) >= 0 || val.indexOf(mStrDelim) >= 0
                        || val.indexOf('\n') >= 0 || val.indexOf('\r') >= 0) {
                    // value contains separator character, string delimiter or line break
                    // --> needs to be embedded in string-delimiters prohibiting its
                    // interpretation as part of another column
                    mLineBuilder.append(mStrDelim);
                    for (char ch: val.toCharArray()) {
                        if (ch == mStrDelim) {
                            // value contains a string delimiter
                            // --> needs to be escaped by duplication
                            mLineBuilder.append(mStrDelim).append(mStrDelim);
                        }
                        else {
                            mLineBuilder.append(ch);
                        }
                    }
                    mLineBuilder.append(mStrDelim);
                }
                else {
                    mLineBuilder.append(val);
                }
            }
            // else: null value, column stays empty
        }
        // Line breaks inside values are already quoted, so only this separator ends the row.
        mLineBuilder.append(SysTool.LINE_SEP);
        write(mLineBuilder.toString());
    }

    /**
     * Closing the stream flushes its buffer, and a failure is only logged, so close never throws.
     * With auto-zip, the file is copied into the next free "<name>.zip" and then deleted; if the
     * deletion fails, this is logged and the CSV file stays.
     */
    void close() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            }
            catch (IOException x) {
                mLog.log(LogCode.DBG_ERROR, "when closing '" + mOutFile.getName() + "': " + x.getMessage());
            }
        }
        // Zipping happens after the stream is closed, so the copy includes every flushed byte.
        if (mOutFile != null && mAutoZip) {
            try {
                final File zipFile = SysTool.getNextFreeFile(new File(mOutFile.getParent(), (mOutFile.getName() + ZIP_EXT)), false);
                SysTool.copyFileToZip(mOutFile, zipFile);
                mLog.log(LogCode.SRV_1078, mOutFile);
                if (mOutFile.delete()) {
                    mLog.log(LogCode.DBG_INFO, "CSV file '" + mOutFile + "' deleted");
                }
                else {
                    mLog.log(LogCode.SRV_1077, mOutFile);
                }
            }
            catch (IOException x) {
                mLog.log(LogCode.SRV_1079, mOutFile, x.getMessage());
            }
        }
    }

    /**
     * Counting encoded bytes rather than characters makes mFileSize depend on mCharset; in UTF-8,
     * for example, "ä" adds 2.
     */
    private void write(String s) throws IOException {
        final byte[] b = s.getBytes(mCharset);
        mOutputStream.write(b);
        mFileSize += b.length;
    }
}
