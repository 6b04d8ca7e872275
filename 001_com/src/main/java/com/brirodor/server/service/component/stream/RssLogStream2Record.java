/*
 * Turns a text log stream into flat string records and passes each one to the child component, one
 * record for each line that reports a client connecting or a client finishing its chunks. The
 * lines carry no date, so handleProperty takes the date from the name of the file set through the
 * file property, and request refuses to run until a file name is known. request reads line by line
 * and skips the first mSkip lines; createRecord then joins the file date with the line's time and
 * captured groups. finish clears the per-file state so the next file starts from zero.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Component for reading and parsing RSS log files.
 */
public class RssLogStream2Record extends AbstractComponent<ComponentStream, String[]> {

    /**
     * Column names in record order. The record array is sized from this, so the five leading
     * fields plus the patterns' seven groups must fit, as 5 + 7 = 12 does.
     */
    private static final String[] FIELD_HEADERS = new String[] {
        "log_file_name",
        "log_date",
        "log_year", "log_month", "log_day",
        "log_code",
        "log_hour", "log_minute", "log_second",
        "client_ip", "client_port",
        "total_clients"
    };

    private static final String CFG_CHARSET = "Charset";
    /**
     * Captures year, month and day from a name ending in ".log"; matches() requires the whole name
     * to fit.
     */
    private static final Pattern LOG_FILE_NAME_PATTERN = Pattern.compile(".*(\\d{4})-(\\d{2})-(\\d{2}).*\\.log");
    /**
     * Has seven groups: a seven-character code, hour, minute, second, dotted IPv4 address, port
     * and total client count. The whole line must fit because matches() is used.
     */
    private static final Pattern CLIENT_CONNECT_PATTERN = Pattern.compile(".*(\\w{7})\\s\\|\\s(\\d{2})\\:(\\d{2})\\:(\\d{2})\\s\\|\\sI\\s\\|\\snew\\sclient\\s(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\:(\\d+).+connected\\s\\(total\\sclients\\:\\s(\\d+)\\)");
    /**
     * Has the same seven groups in the same order as the connect pattern, so createRecord can fill
     * both kinds of record alike.
     */
    private static final Pattern CLIENT_DISCONNECT_PATTERN = Pattern.compile(".*(\\w{7})\\s\\|\\s(\\d{2})\\:(\\d{2})\\:(\\d{2})\\s\\|\\sI\\s\\|\\sclient\\s(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\:(\\d+).+chunks\\sdone\\s\\(total\\sclients\\:\\s(\\d+)\\)");
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every component,
     * hence the lock in createRecord.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    private final Charset mCharset;

    private long mSkip;
    private String mLogFileName;
    private int mLogYear;
    private int mLogMonth;
    private int mLogDay;

    public RssLogStream2Record(Configuration config, Component<String[], ?, ?> child) throws ConfigurationException {
        super(config, child);
        String charset = config.getTrimmedValue(CFG_CHARSET);
        try {
            // With no setting the platform default is used. Charset.forName reports malformed or
            // unsupported names with subclasses of IllegalArgumentException, which become a
            // configuration error below.
            mCharset = (charset == null) ? Charset.defaultCharset() : Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid " + config.getParameter(CFG_CHARSET) + ": " + charset);
        }
    }

    @Override
    public void handleProperty(final Object name, final Object value) throws ComponentException {
        super.handleProperty(name, value);
        // Keys are compared by identity, so name must be the ComponentProperties constant itself.
        if (name == ComponentProperties.skipRecords) {
            mSkip = ((Long) value).longValue();
        }
        if (name == ComponentProperties.fileProperty) {
            final File file = (File) value;
            mLogFileName = file.getName();
            Matcher m = LOG_FILE_NAME_PATTERN.matcher(mLogFileName);
            // If the name does not match, the date fields keep their earlier values, which are
            // zero after construction or finish.
            if (m.matches()) {
                mLogYear = Integer.parseInt(m.group(1));
                mLogMonth = Integer.parseInt(m.group(2));
                mLogDay = Integer.parseInt(m.group(3));
            }
        }
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.service.component.Component#request(java.lang.Object)
     */
    @Override
    public void request(final ComponentStream stream) throws ComponentException {
        // The file name can only come from the file property, so without that property no date is
        // known.
        if (mLogFileName == null) {
            throw new ComponentException("no file: BoSLogStream2Record can only be used within FileServices");
        }
        long current = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream.getInputStream(), mCharset));
        try {
            String line = reader.readLine();
            while (line != null) {
                if (mIsInterrupted) {
                    throw new InterruptedComponentException(((current > mSkip) ? current : mSkip));
                }
                // Skipping counts every line, matching or not, because current grows once per line
                // read.
                if (current >= mSkip) {
                    Matcher m = CLIENT_CONNECT_PATTERN.matcher(line);
                    if (m.matches()) {
                        mChild.request(createRecord(m));
                    } else {
                        m = CLIENT_DISCONNECT_PATTERN.matcher(line);
                        if (m.matches()) {
                            mChild.request(createRecord(m));
                        }
                    }
                }
                ++current;
                line = reader.readLine();
            }
        } catch (InterruptedComponentException e) {
            // An interruption that arrives with a negative record number, such as one thrown from
            // the child's request, gets the same larger-of value as above.
            if (e.getRecNo() < 0) {
                e.setRecNo(((current > mSkip) ? current : mSkip));
            }
            throw e;
        } catch (IOException e) {
            throw new ComponentException(SysTool.getStackTrace(e));
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                throw new ComponentException("error closing input: " + e.getMessage());
            }
        }
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.service.component.Component#finish()
     */
    @Override
    public void finish() throws ComponentException {
        try {
            super.finish();
        } finally {
            // Clearing the name makes request fail until a new file property arrives.
            mLogFileName = null;
            mLogYear = 0;
            mLogMonth = 0;
            mLogDay = 0;
            mSkip = 0;
        }
    }

    private String[] createRecord(final Matcher m) {
        String[] rec = new String[FIELD_HEADERS.length];

        rec[0] = mLogFileName;
        // Calendar months are zero-based, the file name month is one-based
        Calendar calendar = new GregorianCalendar(mLogYear, mLogMonth - 1, mLogDay, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
        String timestamp;
        // The lock guards the shared formatter. The calendar is built without milliseconds, so the
        // last three digits are 000; for example, a line time of 13:05:09 ends the timestamp in
        // 130509000.
        synchronized(TIMESTAMP_FORMAT) {
            timestamp = TIMESTAMP_FORMAT.format(calendar.getTime());
        }
        rec[1] = timestamp;
        rec[2] = String.valueOf(mLogYear);
        rec[3] = String.valueOf(mLogMonth);
        rec[4] = String.valueOf(mLogDay);
        // Groups 1 to 7 land in columns 5 to 11: code, hour, minute, second, IP, port and total
        // clients. Hour, minute and second therefore appear both raw and inside the timestamp.
        for (int i = 1; i <= m.groupCount(); ++i) {
            rec[i + 4] = m.group(i);
        }

        return rec;
    }
}
