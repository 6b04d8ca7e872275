package com.brirodor.server.mail;

import com.elsatra.common.SysTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Mail Log reader for reading the data of a mail log file.
 */
public class MailLogReader {
    /** zipfile for reading the mails */
    private final ZipFile mLogFile;

    /**
     * Constructor
     *
     * @param file
     *            Mail log file.
     * @throws IOException
     *             if {@code file} could not be read.
     */
    public MailLogReader(File file) throws IOException {
        // If ZipFile throws, mLogFile is still null, which terminate() tolerates.
        boolean isComplete = false;

        try {
            mLogFile = new ZipFile(file);
            isComplete = true;

        } finally {
            if (!isComplete) terminate();
        }
    }

    /** Terminates this mail log reader */
    public void terminate() {
        if (mLogFile != null) try {
            // Close errors are ignored, so calling terminate() twice has no further effect.
            mLogFile.close();
        } catch (IOException e) {
        }
    }

    /**
     * @param zipEntryId
     *            ID of the zip entry with the mail data. 0 for the last sent mail.
     * @return Name of the entry containing the mail data for {@code zipEntryId}.
     * @throws IllegalStateException
     *             if it could not be determined.
     * @throws IOException
     *             if a read error occurred.
     */
    public String getEntryName(long zipEntryId) throws IllegalStateException, IOException {
        // 0 reads the name from LastMail.txt. A positive id is converted to hex, so 26 yields
        // "Mail-" followed by 26 in hexadecimal. A negative id yields null.
        if (zipEntryId == 0)
            return getEntryNameForLastMail();
        else if (zipEntryId > 0)
            return MailObject.MAIL_ZIPENTRY_PREFIX + SysTool.toHexString(zipEntryId, "");
        // A null name with isAllMails false makes getZipEntries return an empty list.
        return null;
    }

    /**
     * Returns zip entry with name {@code name}.
     *
     * @param name
     *            Name of the zip entry to read.
     * @param isAllMails
     *            {@code false} if one entry shall be read, {@code true} for reading all mails.
     * @return List of zip entries of the mail log file.
     * @throws IllegalStateException
     */
    public List<ZipEntry> getZipEntries(String name, boolean isAllMails) throws IllegalStateException {
        List<ZipEntry> entries = new ArrayList<ZipEntry>();

        if (name != null) { // read a single entry
            // ZipFile.getEntry returns null for an unknown name, so the list may hold a single
            // null element.
            entries.add(mLogFile.getEntry(name));
        } else if (isAllMails) { // read all mails
            Enumeration<?> enumEntries = mLogFile.entries();
            if (enumEntries != null) while (enumEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)enumEntries.nextElement();
                String mailEntryName = entry.getName();
                // Only mail entries are collected, which excludes LastMail.txt.
                if (mailEntryName.startsWith(MailObject.MAIL_ZIPENTRY_PREFIX)) entries.add(entry);
            }
        }

        return entries;
    }

    /**
     * Reads the mail data from the zip entry.
     *
     * @param zipEntry
     *            Zip entry containing the mail log data.
     * @param mailID
     *            ID of the mail to read (not used).
     * @return New mail object with the read data.
     * @throws IOException
     * @throws ParseException
     */
    public MailObject read(ZipEntry zipEntry, String mailID) throws IOException, ParseException {
        // read the mail data from the zip file
        InputStream is = new ByteArrayInputStream(readZipEntryBytes(zipEntry));

        try {
            // and create a new mail object
            return new MailObject(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // ignore this error
            }
        }
    }

    /**
     * Returns the name of the zip entry that contains the mail data of the last mail.
     * @return Zip entry name for the last sent mail.
     * @throws IllegalStateException if it could not be determined.
     * @throws IOException if the zip entry {@value MailObject#LAST_MAIL_FILE} could not be read.
     */
    private String getEntryNameForLastMail() throws IllegalStateException, IOException {
        ZipEntry entry = mLogFile.getEntry(MailObject.LAST_MAIL_FILE);
        if (entry == null)
            throw new IllegalStateException(MailObject.LAST_MAIL_FILE + " is missing in " + mLogFile.getName());

        // read the entry name for the last sent mail from LastMail.txt
        String lastMailFile = readZipEntry(entry);
        if (!lastMailFile.startsWith(MailObject.LAST_MAIL))
            throw new IllegalStateException("invalid last mail file: " + MailObject.LAST_MAIL_FILE);
        // The writer stores "LastMail = Mail-3", so the text after the last space gives "Mail-3".
        String mailID = lastMailFile.substring(lastMailFile.lastIndexOf(' ')+1);
        if (!mailID.startsWith(MailObject.MAIL_ZIPENTRY_PREFIX))
            throw new IllegalStateException("invalid last mail file: " + MailObject.LAST_MAIL_FILE);
        return mailID;
    }

    /**
     * Returns the content of the zip entry {@code entry}.
     * @param entry Zip entry.
     * @return Content of the zip entry {@code entry}.
     * @throws IOException if an I/O error occurs.
     */
    private String readZipEntry(ZipEntry entry) throws IOException {
        // This uses the platform default charset, the same one the writer uses with getBytes().
        return new String(readZipEntryBytes(entry));
    }

    private byte[] readZipEntryBytes(ZipEntry entry) throws IOException {
        InputStream is = mLogFile.getInputStream(entry);
        try {
            // The entry size must be known. getSize() returns -1 when it is not, and the int cast
            // truncates sizes above Integer.MAX_VALUE.
            byte[] buffer = new byte[(int) entry.getSize()];
            // a single read may return fewer bytes than the entry holds
            int offset = 0;
            int count;
            while (offset < buffer.length && (count = is.read(buffer, offset, buffer.length - offset)) > 0) offset += count;
            return buffer;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // ignore this error
            }
        }
    }
}
