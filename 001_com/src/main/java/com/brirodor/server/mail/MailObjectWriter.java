package com.brirodor.server.mail;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes mail objects into a zip file.
 */
class MailObjectWriter {
    private static final Logger LOG = Logger.getLogger(MailObjectWriter.class);

    /**
     * Each writer creates a file like Mail<random>.zip in the working directory. Nothing here
     * deletes it.
     */
    private static final String TMP_FILE_PREFIX = "Mail";

    private static final String ZIP_EXT = ".zip";

    /** Current directory (as path name) */
    private static final String BASE_DIR = ".";

    /** Mail host (used to build message IDs) */
    private final String mMailHost;

    /** ID of the last written entry */
    private long mMessageID = 0L;

    /** Name of the zip entry of the last written mail */
    private String mLastMail = null;

    /** ZIP stream to write the mail object data into. {@code null} means that the writer is closed. */
    private ZipOutputStream mLogStream;

    /**
     * Constructor
     *
     * @param mailHost
     *            Mail host (This value is used to build message IDs).
     * @throws IOException
     *             If the zip stream could not be initialized.
     */
    MailObjectWriter(String mailHost) throws IOException {
        // initialize host
        mMailHost = mailHost;

        // create a temporary file for the mail log
        File tempFile = File.createTempFile(TMP_FILE_PREFIX, ZIP_EXT, new File(BASE_DIR));

        // create zip stream into the temporary file
        mLogStream = new ZipOutputStream(new FileOutputStream(tempFile));
    }

    /**
     * Writes the mail data into the log file.
     *
     * @param mailObj
     *            Mail object to write into the log.
     * @return Name of the written log entry (like "Mail-#" where # is the hexadecimal message ID) - {@code null} if
     *         the writer is already closed.
     */
    String writeMailLog(MailObject mailObj) {
        String logEntry = null;

        synchronized (this) {
            if (mLogStream != null) {
                // Ids start at 1, because MailLogReader reserves 0 for "last mail".
                ++mMessageID;
                String msgId = SysTool.toHexString(mMessageID, "");
                logEntry = MailObject.MAIL_ZIPENTRY_PREFIX + msgId;
                // The mail object is modified: its message id becomes the hex id followed by "@"
                // and the mail host.
                mailObj.mMsgId = msgId + "@" + mMailHost;
                // Writing under the lock keeps entries from interleaving in the shared zip stream.
                this.write(logEntry, mailObj);
            }
        }

        // Null means the writer was already closed.
        return logEntry;
    }

    /**
     * Remembers the last mail sent to store this data in the zip file.
     * @param logEntry Name of the mail log entry written by {@link #writeMailLog(MailObject)} - {@code null} to forget.
     */
    synchronized void setLastMail(String logEntry) { mLastMail = logEntry; }

    /**
     * Closes the stream to the local temporary mail log file. This writes the stored last mail file and
     * closes the zip stream. To prevent from corruption of the file on the
     * system on which the mail server is terminated this method must be
     * called to terminate the mail server.
     */
    void terminate() {
        synchronized (this) {
            if (mLogStream != null) try {
                // store the last mail to the zip file, if any is entered
                if (mLastMail != null) write(MailObject.LAST_MAIL_FILE, ("LastMail = " + mLastMail).getBytes());
            } finally {
                // The stream is nulled even if close fails, so later writes are ignored rather
                // than attempted.
                try {
                    // and close the zip stream
                    mLogStream.close();
                } catch (IOException e) {
                    // ignore this error
                } finally {
                    // invalidate the zip stream
                    mLogStream = null;
                }
            }
        }
    }

    /** Writes data of {@code mailObj} into the zip entry {@code entryName}. */
    private void write(String entryName, MailObject mailObj) {
        write(entryName, mailObj.toBytes());
    }

    /** Writes {@code data} into the zip entry {@code entryName}. */
    private void write(String entryName, byte[] data) {
        try {
            ZipEntry ze = new ZipEntry(entryName);
            mLogStream.putNextEntry(ze);
            mLogStream.write(data);
            // The size equals the bytes just written, so it agrees with what closeEntry computes.
            ze.setSize(data.length);
            mLogStream.closeEntry();
        } catch (IOException e) {
            // Failures are only logged. writeMailLog still returns the entry name.
            LOG.log(LogCode.DBG_ERROR, "[MailServer] could not write mail into zip file: " + SysTool.getMessageOrStackTrace(e));
        }
    }

}
