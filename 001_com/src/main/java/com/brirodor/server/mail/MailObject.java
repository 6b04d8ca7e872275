package com.brirodor.server.mail;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Date;

import javax.mail.internet.MailDateFormat;

/**
 * E-mail object class for reading and writing mails.
 */
public class MailObject {
    /**
     * Text lines are rebuilt with the platform separator, while toBytes() writes header lines with
     * "\n".
     */
    private static final String LINE_BREAK = System.getProperty("line.separator");

    /**
     * MailDateFormat is a SimpleDateFormat and not thread-safe, so every use synchronizes on MDF.
     */
    private static final MailDateFormat MDF = new MailDateFormat();

    // RFC 822 headers for the UNIX-MBOX format

    private static final String UNIX_MAIL_START = "From - ";
    /**
     * The reader expects these headers in exactly the order toBytes() writes them. readLine()
     * strips each prefix.
     */
    private static final String UNIX_MAIL_MSG_ID = "Message-ID: ";
    private static final String UNIX_MAIL_TO = "To: ";
    private static final String UNIX_MAIL_FROM = "From: ";
    private static final String UNIX_MAIL_SUBJECT = "Subject: ";
    private static final String UNIX_MAIL_DATE = "Date: ";

    /**
     * LAST_MAIL_FILE is "LastMail.txt". The reader checks that its content starts with LAST_MAIL.
     */
    static final String LAST_MAIL = "LastMail"; // last mail entry (LastMail.txt)
    static final String LAST_MAIL_FILE = LAST_MAIL + ".txt"; // last mail entry (LastMail.txt)
    static final String MAIL_ZIPENTRY_PREFIX = "Mail-"; // mail entry prefix

    /** Mail sender */
    final String mFrom;

    /** Recipients (To) */
    final String mTo;

    /** Carbon copy (reservation) */
    final String mCc;

    /** Blind carbon copy (reservation) */
    final String mBcc;

    /** Mail subject */
    final String mSubject;

    /** Mail text */
    final String mMsgText;

    /** File object with the attachment */
    final File mAttachmentFile;

    /** Mail date. */
    Date mDate;

    /** Message ID. */
    String mMsgId;

    /** Attempt count */
    int mAttempt;

    /**
     * Constructor
     * @param from Mail sender, e.g. "mail@example.com".
     * @param to Recipients (To), separated with comma.
     * @param cc Carbon copy recipients (CC), separated with comma.
     * @param bcc Blind carbon copy recipients (BCC), separated with comma.
     * @param subject Mail subject.
     * @param text Mail content text.
     * @param attachment Mail attachment file.
     * @param date Only used to recreate mail log entries, {@code null} otherwise.
     */
    MailObject(String from, String to, String cc, String bcc, String subject, String text, File attachment, Date date) {
        mFrom = from;
        mTo = to;
        mCc = cc;
        mBcc = bcc;
        mSubject = subject;
        mMsgText = text;
        mAttachmentFile = attachment;
        mDate = date;
    }

    /**
     * Constructor for a mail object created by the mail log reader.
     * @param is Stream to read the mail object data from.
     * @throws IOException if an I/O error occurs.
     * @throws ParseException if the mail log entry is corrupted.
     */
    MailObject(InputStream is) throws IOException, ParseException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        // read and interpret the mail header data in unix mbox format
        readLine(reader, UNIX_MAIL_START, "");
        // The stored id includes "@<host>", as assigned by MailObjectWriter.
        mMsgId = readLine(reader, UNIX_MAIL_MSG_ID, "");
        mTo = readLine(reader, UNIX_MAIL_TO, "");
        mFrom = readLine(reader, UNIX_MAIL_FROM, "");
        mSubject = readLine(reader, UNIX_MAIL_SUBJECT, "");
        String date = readLine(reader, UNIX_MAIL_DATE, "");
        // A malformed Date header throws ParseException.
        synchronized (MDF) { mDate = MDF.parse(date); }

        // skip two lines
        reader.readLine();
        // These are the two empty lines that toBytes() writes after the Date header.
        reader.readLine();

        // read the rest to the message text
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) text.append(line).append(LINE_BREAK);
        // Every line, including the last, gets LINE_BREAK appended, so a round trip can add a
        // trailing separator.
        mMsgText = text.toString();

        // Cc, Bcc and attachments are not stored in the mail log
        mCc = null;
        mBcc = null;
        mAttachmentFile = null;
    }

    /**
     * Converts this mail object into a byte array.
     * @return All data of this mail object in a byte array encoded with the platform's default charset.
     */
    byte[] toBytes() {
        // creates the mail header data for a mail file in unix mbox format
        // followed by the mail text
        StringBuilder content = new StringBuilder(4096);
        // mDate must be set before calling this, otherwise the call throws NullPointerException.
        content.append(UNIX_MAIL_START).append(mDate.toString()).append("\n");
        content.append(UNIX_MAIL_MSG_ID).append(mMsgId).append("\n");
        content.append(UNIX_MAIL_TO).append(mTo).append("\n");
        content.append(UNIX_MAIL_FROM).append(mFrom).append("\n");
        content.append(UNIX_MAIL_SUBJECT).append(mSubject).append("\n");
        synchronized(MDF) { content.append(UNIX_MAIL_DATE).append(MDF.format(mDate)).append("\n"); }
        content.append("\n\n"); // skip two lines
        content.append(mMsgText);
        // The platform default charset is used, matching what MailLogReader decodes with.
        return content.toString().getBytes();
    }

    /**
     * Sets the date of this mail object. Mail entries in mail log files require dates in their first line.
     * @param date Date that was used by the mail server to send the mail of this mail object.
     */
    public void setDate(Date date) { mDate = date; }

    /** @return Date of this mail object. */
    public Date getDate() { return mDate; }

    /**
     * Reads a line from the stream.
     * @param reader Reader to read from.
     * @param search Substring to search.
     * @param replaceBy Replaces a leading {@code search} in the read line.
     * @return Next line returned by {@code reader.readLine()}, with a leading {@code search} replaced by {@code replaceBy}.
     * @throws EOFException if {@code reader.readLine()} returns null.
     * @throws IOException if an I/O error occurs.
     * @see BufferedReader#readLine()
     */
    private String readLine(BufferedReader reader, String search, String replaceBy) throws IOException {
        String line = reader.readLine();
        if (line == null) throw new EOFException("unexpected EOF");
        // Only the leading prefix is replaced: "Subject: Re: Subject: x" becomes
        // "Re: Subject: x".
        return line.startsWith(search) ? replaceBy + line.substring(search.length()) : line;
    }

}
