/*
 * Writes log messages as text lines to files in the "cur" subdirectory of a configured base
 * directory, named by a date pattern from the configuration. The constructor reads and checks
 * every setting and, when the receiver is enabled, init opens the first file. Each reportMessage
 * compares the receipt time, normalised by SysTool.clearTime, with the value recorded at the last
 * switch. On a change it opens a file named for the current time and writes a header on the first
 * switch, or a note naming the previous file on later ones, then the date line and the message
 * lines. stop closes whichever stream is open.
 */
package com.brirodor.server.logging.reporter;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Report to a file. */
public class FileReporter
    extends AbstractReportReceiver
{

    private final static String KEY_FILENAME = "Filename";
    private final static String KEY_DIR_BASE = "LogDirBase";
    private final static String KEY_HEADER_LINE = "HeaderLine";
    private final static String KEY_DATE_LINE = "DateLine";
    private final static String KEY_CHARSET = "Charset";

    /**
     * Creates file reporters; the prefix given here becomes mPrefixMsg, which is printed after the
     * previous-file note on every switch after the first.
     */
    public final static ReportReceiverFactory FACTORY = new ReportReceiverFactory () {
        @Override
        public FileReporter newInstance(final Configuration config,
                                        final String prefix)
            throws ConfigurationException
        {
            return new FileReporter(config, prefix);
        }
    };

    private final String mCharset;
    private final SimpleDateFormat mFilenameFormat;
    /**
     * Header and date masks come from quoted config values; when either is null its line is not
     * written.
     */
    private final char[] mHeaderMask;
    private final char[] mDateMask;
    private final String[] mPrefixMsg;

    /**
     * openFile sets mCurFile and mPrintStream together, so both refer to the latest opened file.
     * mLastDate holds the normalised receipt time of the last switch and stays null until the
     * first message.
     */
    private File mCurDir = null;
    private File mCurFile = null;
    private PrintStream mPrintStream = null;
    private Date mLastDate = null;

    private FileReporter(final Configuration config,
                         final String messagePrefix)
        throws ConfigurationException
    {
        super(config);

        mPrefixMsg = SysTool.getLines(messagePrefix);

        // Defaults to the platform charset. Charset.forName signals both malformed and unsupported
        // names with IllegalArgumentException subclasses, so one catch covers both.
        mCharset = config.getTrimmedValue(KEY_CHARSET, Charset.defaultCharset().name());
        try {
            Charset.forName(mCharset);
        }
        catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid " +
                                             config.getParameter(KEY_CHARSET) +
                                             ": " + mCharset + "'");
        }

        try
        {
            // A failure to provide the "cur" directory under LogDirBase is reported as a
            // configuration error, so a reporter is never built without a target directory.
            mCurDir = SysTool.ensureDirectory(
                new File(config.getTrimmedRequiredValue(KEY_DIR_BASE), "cur"));
        }
        catch (FileManagementException e)
        {
            throw new ConfigurationException("invalid " +
                                             config.getParameter(KEY_DIR_BASE) + ": " +
                                             e.getMessage());
        }

        try
        {
            // The file name pattern is translated once here; an unknown placeholder becomes a
            // ConfigurationException instead of failing later on the first write.
            mFilenameFormat = createSimpleDateFormat(
                config.getTrimmedRequiredValue(KEY_FILENAME));
        }
        catch (IllegalArgumentException e)
        {
            throw new ConfigurationException("invalid " +
                                             config.getParameter(KEY_FILENAME) + ": " +
                                             e.getMessage());
        }

        final String hdrLine =
            SysTool.getStringInQuotes(config.getTrimmedValue(KEY_HEADER_LINE));
        mHeaderMask = (hdrLine == null ? null : hdrLine.toCharArray());
        if(mHeaderMask != null && !isValidMask(mHeaderMask))
            throw new ConfigurationException("invalid " +
                                             config.getParameter(KEY_HEADER_LINE) +
                                             ": '" + hdrLine + "'");

        final String dateLine =
            SysTool.getStringInQuotes(config.getTrimmedValue(KEY_DATE_LINE));
        mDateMask = (dateLine == null ? null : dateLine.toCharArray());
        if(mDateMask != null && !isValidMask(mDateMask))
            throw new ConfigurationException("invalid " +
                                             config.getParameter(KEY_DATE_LINE) +
                                             ": '" + dateLine + "'");

        // mEnable comes from the base class; only an enabled reporter opens its file while being
        // constructed.
        if(mEnable)
            init();
    }

    @Override
    protected void reportMessage(final LogMessage lm, final Date receiptTime)
    {
        final String[] toReport = SysTool.getLines(lm.getText());
        if(toReport == null)
            return;

        final String ident = lm.getMsgIdent();
        final LogLevel lev = lm.getLogLevel();
        final int serverId = lm.getServerId();

        final Calendar c = new GregorianCalendar();
        c.setTime(receiptTime);
        // Only the normalised value is compared, so consecutive messages that normalise to the
        // same value go to the same file.
        final Date when = SysTool.clearTime(c).getTime();

        if(mLastDate == null || !mLastDate.equals(when))
        {
            // Keep the old file before openFile replaces it, because the previous-file note needs
            // its name.
            final File lastCurFile = mCurFile;
            // A failed open leaves the old stream in place, so output continues in the previous
            // file; the message is dropped only when no stream exists at all.
            try { openFile(); }
            catch(final IOException e) { /* ignored */  }
            if(mPrintStream == null)
                return;

            if(mLastDate == null)
            {
                // start of first new file
                if(mHeaderMask != null)
                {
                    mPrintStream.println();
                    mPrintStream.println();
                    // Header and date lines go through generate with server id 0 and empty text,
                    // so only the mask, ident, level and time shape them.
                    mPrintStream.println(generate(mHeaderMask, ident, 0, lev.toString(), receiptTime, ""));
                    mPrintStream.println();
                }
            }
            else if(lastCurFile != null)
            {
                // start of new file
                mPrintStream.println();
                mPrintStream.println("... previous log file: " + lastCurFile);
                mPrintStream.println();
                if(mPrefixMsg != null)
                {
                    for(int i = 0, n = mPrefixMsg.length; i < n; ++i)
                        mPrintStream.println(mPrefixMsg[i]);
                    mPrintStream.println();
                }
                // A row of 79 asterisks separates the note and prefix from the entries that
                // follow.
                mPrintStream.println(SysTool.newString('*', 79));
                mPrintStream.println();
            }

            if(mDateMask != null)
            {
                mPrintStream.println(generate(mDateMask, ident, 0, lev.toString(), receiptTime, ""));
            }
            // Recorded only after a stream exists, so a failed first open is tried again with the
            // next message.
            mLastDate = when;
        }

        for(int i = 0, N = toReport.length; i < N; ++i)
        {
            // Each text line becomes one output line through the base mask, and all of them share
            // the same ident, server id, level and receipt time.
            mPrintStream.println(generate(mMask, ident, serverId, lev.toString(), receiptTime, toReport[i]));
        }
    }

    @Override
    public void init()
            throws ConfigurationException
    {
        try
        {
            // An open failure during init surfaces as a ConfigurationException carrying the
            // IOException's message or stack trace.
            openFile();
        }
        catch (IOException e)
        {
            throw new ConfigurationException(SysTool.getMessageOrStackTrace(e));
        }
    }

    @Override
    public void stop()
    {
        super.stop();

        if(mPrintStream != null)
            mPrintStream.close();
    }

    private void openFile()
            throws IOException
    {
        // The name is taken from the current clock, not from the receipt time. Append mode means
        // that reopening an existing name continues that file instead of truncating it.
        final File newFile = new File(mCurDir, mFilenameFormat.format(new Date()));
        final PrintStream newStream = new PrintStream(new FileOutputStream(newFile, true),
                                       /*autoFlush=*/false,
                                       mCharset);
        // The new stream is built before the old one is closed, so an IOException from the
        // constructor leaves the previous file usable.
        if(mPrintStream != null)
            mPrintStream.close();
        mCurFile = newFile;
        mPrintStream = newStream;
    }

    /**
     * Translates the configured name into a SimpleDateFormat pattern. %Y, %M and %D become yyyy,
     * MM and dd, %% a literal percent, and %c a literal 0. Every other character is quoted so that
     * it is copied rather than read as a pattern letter. For log_%Y%M%D.txt the result is
     * 'log_'yyyyMMdd'.txt'.
     */
    static SimpleDateFormat createSimpleDateFormat(final String fileConfig)
            throws IllegalArgumentException
    {
        // parse file name pattern and create SimpleDateFormat
        final StringBuilder sf = new StringBuilder();
        // isPlain is true while no quoted literal is open, so each change between literal and
        // pattern text emits exactly one quote character.
        boolean isPlain = true, hasEscape = false;
        @SuppressWarnings("ConstantConditions")
        final char[] desc = fileConfig.toCharArray();
        for(char c : desc)
            if(hasEscape)
            {
                hasEscape = false;
                switch (c)
                {
                    case '%':
                        if(isPlain)
                            sf.append("'");
                        isPlain = false;
                        sf.append("%");
                        break;
                    case 'Y':
                        // year
                        if(!isPlain)
                            sf.append("'");
                        isPlain = true;
                        sf.append("yyyy");
                        break;
                    case 'M':
                        // month
                        if(!isPlain)
                            sf.append("'");
                        isPlain = true;
                        sf.append("MM");
                        break;
                    case 'D':
                        // date
                        if(!isPlain)
                            sf.append("'");
                        isPlain = true;
                        sf.append("dd");
                        break;
                    case 'c':
                        // continuous number counter
                        // currently not implemented
                        if(isPlain)
                            sf.append("'");
                        isPlain = false;
                        sf.append("0");
                        break;
                    default:
                        // Any other character after % rejects the whole pattern; a lone % at the
                        // very end is dropped without error.
                        throw new IllegalArgumentException("invalid placeholder %" + c);
                }
            }
            else if(c == '%')
                hasEscape = true;
            else
            {
                if(isPlain)
                    sf.append("'");
                isPlain = false;
                sf.append(c);
            }

        // Closes a literal still open at the end, as in the trailing '.txt' of the example above.
        if(!isPlain)
            sf.append("'");

        return new SimpleDateFormat(sf.toString());
    }

}
