/*
 * Produces an HTML-style text report from a template file. It reads database and formatting
 * settings from an ini file, computes date variables from a reference date, and substitutes
 * ${NAME} placeholders. It runs the SQL held in <rsbegin>, <rsupdate>, <rsquery>, <rstable> and
 * <rsfinal> tags and writes the result to a file whose name comes from a date mask. main fixes the
 * order: parse arguments, readIni, init, read the template, cut out the begin and final blocks,
 * open the database, run the begin block, substitute variables, run updates, replace query and
 * table tags, write the file, then run the final block. All state lives in static fields shared by
 * these steps, so one run uses the whole class and ends with System.exit.
 */
package com.brirodor.server.tools;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.FormatedTime;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.DatabaseConfiguration;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.DatabaseUtils;
import com.brirodor.server.database.RobustConnection;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Every member is static. main ends the JVM with status 0 on success, 2 for bad arguments,
 * template, ini, mask or connection problems, and 3 for I/O errors, exceptions and initialisation
 * failures.
 */
public class Reporting
{
    // predefined variable names
    private static final int VARNAME_TIMESTAMP          =  0;
    private static final int VARNAME_DATE               =  1;
    private static final int VARNAME_TIME               =  2;
    private static final int VARNAME_LAST_DAY_START     =  3;
    private static final int VARNAME_LAST_DAY_END       =  4;
    private static final int VARNAME_LAST_WEEK_START    =  5;
    private static final int VARNAME_LAST_WEEK_END      =  6;
    private static final int VARNAME_LAST_MONTH_START   =  7;
    private static final int VARNAME_LAST_MONTH_END     =  8;
    private static final int VARNAME_LAST_YEAR_START    =  9;
    private static final int VARNAME_LAST_YEAR_END      = 10;
    private static final int VARNAME_WEEK_DAY           = 11;
    private static final int VARNAME_DAY                = 12;
    private static final int VARNAME_MONTH              = 13;
    private static final int VARNAME_MONTHNAME          = 14;
    private static final int VARNAME_YEAR               = 15;
    private static final int VARNAME_TEMPLATE           = 16;
    /**
     * Adding a predefined variable needs a VARNAME_ constant with the next free value and a
     * matching case in initVariableValue. A gap, a repeated value or a missing case makes
     * initialisation exit with status 3, because the values are used directly as array indexes.
     */
    private static final int VARNAME_OUTFILE            = 17;

    // variable name prefix
    private static final String VARNAME_PREFIX          = "VARNAME_";

    // CDATA delimiters
    private static final String CDATA_START             = "<![CDATA[";
    private static final String CDATA_END               = "]]>";
    /**
     * The lengths let getSqlStmt strip one <![CDATA[ ... ]]> wrapper that encloses a tag's whole
     * content.
     */
    private static final int CDATA_START_LEN            = CDATA_START.length();
    private static final int CDATA_END_LEN              = CDATA_END.length();

    // variable delimiters
    private static final PrePost VARIABLE_BOUND         = new PrePost("${", "}");
    // <rsBEGIN> and <rsFINAL> each accept the following sql statements:
    // - one or several sql insert, delete or update statements in <rsupdate> tag(s)
    // - one or several sql query statements in <rsquery> tag(s)
    // <rsBEGIN> sql statements are executed before any other processing
    // <rsFINAL> sql statements are executed after all other processing is done
    // together they can be used to save current database values, modify the database
    //     before generating reports and restore database to normal operation modes.
    private static final PrePost RSBEGIN_BOUND          = new PrePost("<rsbegin>", "</rsbegin>");
    /**
     * Tags are located with case-sensitive indexOf, so templates must spell them in lower case
     * exactly as given here. Update and query tags are searched both inside begin and final blocks
     * and in the body.
     */
    private static final PrePost RSUPDATE_BOUND         = new PrePost("<rsupdate>", "</rsupdate>");
    private static final PrePost RSQUERY_BOUND          = new PrePost("<rsquery>", "</rsquery>");
    private static final PrePost RSTABLE_BOUND          = new PrePost("<rstable>", "</rstable>");
    private static final PrePost RSFINAL_BOUND          = new PrePost("<rsfinal>", "</rsfinal>");

    // buffer size to read template input file
    private static final int BUFFER_SIZE                = 16384;
    // prefix of trx table variable names
    private static final String TRX_TABLE               = "TRX_TABLE";
    // default configuration file
    private static final String DEF_INIFILE             = "reporting.ini";

    // string to mark TR/TD columns position in ini file tags
    private static final String TABLE_ROW               = "${ROW}";
    /**
     * These markers are looked for in the TableRow and TableCell ini values. readIni uses the text
     * before the marker as the prefix and the text after it as the postfix.
     */
    private static final String TABLE_VALUE             = "${VALUE}";

    // ini file sections and option names
    private static final String PRF_SECT_GENERAL        = "General";
    /**
     * readIni requires the Database section. In General, every key except OutFileMask keeps its
     * field default when absent. A missing OutFileMask with no -o option leaves no output file
     * name.
     */
    private static final String PRF_SECT_DATABASE       = "Database";
    private static final String PRF_KEY_OUT_FILE_MASK   = "OutFileMask";
    private static final String PRF_KEY_NO_RESULT       = "NoResult";
    private static final String PRF_KEY_INVALID_QUERY   = "InvalidQuery";
    private static final String PRF_KEY_PRINT_VARIABLES = "PrintVariables";
    private static final String PRF_KEY_TABLE_ROW       = "TableRow";
    private static final String PRF_KEY_TABLE_CELL      = "TableCell";
    private static final String PRF_KEY_TABLE_ROW_NR    = "TableRowNr";

    // output streams
    private static final PrintStream ERR                = System.err;

    // list of internal variables (read only)
    private static final List<String> INTERNAL_VARIABLES= new ArrayList<String>();
    // list of external variables
    private static final Map<String, Integer> VARNAME_LIST
                                                        = new TreeMap<String, Integer>();
    // list of external trx tables
    private static final Map<String, String> TABLE_LIST = new TreeMap<String, String>();
    // current timestamp
    private static final FormatedDateTime TIMESTAMP     = new FormatedDateTime();

    // log
    private static final Logger LOG = Logger.getLogger(Reporting.class);

    // array containing predefined variable names
    private static String[] mVarName                    = null;
    // array containing current values of mVarName elements
    private static String[] mVarNameValue               = null;
    // internal use
    private static int mVarNameLen                      = 0;

    // reference date used to calculate values of start-end variables
    private static Date mRefDate                        = new FormatedDate(TIMESTAMP);

    // output file mask according to ${VARNAME_OUTFILE}
    private static String mOutFileMask                  = null;
    // message returned by query functions when query result contains no data
    private static String mNoResult                     = "no result";
    // message returned by query functions when query fails catastrophically
    private static String mInvalidQuery                 = "invalid query";
    // HTML tags for table output
    private static String mTableRowPrefix               = "<tr>";
    /**
     * Defaults for table markup. readIni may replace them and then appends a newline to the row
     * prefix, the row postfix and the cell postfix.
     */
    private static String mTableRowPostfix              = "</tr>";
    private static String mTableCellPrefix              = "<td>";
    private static String mTableCellPostfix             = "</td>";
    // add row number to table output when true
    private static boolean mTableRowNr                  = false;

    // print variable listing in produced output file when true
    private static boolean mPrintVariables              = false;

    // database object
    private static AbstractDatabase mDatabase                         = null;
    // database configuration object
    private static DatabaseConfiguration mDbCfg         = null;

    ////////////////////////////////////////////////////////////////////////////
    //
    // definitions
    //

    private static class PrePost
    {
        /**
         * Holds the opening and closing marker of a delimited region. The cached lengths are used
         * to step over the markers when cutting out the content between them.
         */
        private final String mPrefix;
        private final String mPostfix;
        private final int    mPrefixLen;
        private final int    mPostfixLen;
        private PrePost(String prefix, String postfix)
        {
            mPrefix = prefix;
            mPostfix= postfix;
            mPrefixLen = mPrefix.length();
            mPostfixLen= mPostfix.length();
        }
    }

    // sql statement container
    private static class SqlStmt
    {
        /**
         * mStart is the offset of the opening tag and mEnd the offset just past the closing tag,
         * both in the buffer that was searched. delete(mStart, mEnd) or replace(mStart, mEnd, ...)
         * therefore acts on the whole tagged block, while mSqlStmt holds only the cleaned inner
         * text.
         */
        protected String mSqlStmt;
        protected int mStart;
        protected int mEnd;
        /**
         * Splits the text at line breaks and passes each line through trim2Null. Lines mapped to
         * null are skipped and the rest are joined with single spaces, so a multi-line statement
         * becomes one line. IllegalArgumentException is thrown when no line remains.
         */
        private SqlStmt(String sql, int start, int end)
            throws IllegalArgumentException
        {
            StringTokenizer st = new StringTokenizer(sql, "\n\r");
            StringBuilder sb = new StringBuilder(sql.length());
            String tmp;
            while (st.hasMoreTokens())
            {
                if ((tmp = SysTool.trim2Null(st.nextToken())) != null)
                {
                    // The separating space goes only between kept lines, never before the first.
                    if (sb.length() > 0)
                        sb.append(" ");
                    sb.append(tmp);
                }
            }
            if (sb.length() == 0)
                throw new IllegalArgumentException("invalid sql statement");
            mSqlStmt = sb.toString();
            mStart = start;
            mEnd = end;
        }
    }

    // pre-post sql dialect container
    private static class SqlPrePost extends SqlStmt
    {
        /**
         * Statements found inside this block's own joined text. Their mStart values are offsets in
         * that text and serve only to restore the order in which they were written.
         */
        private SqlStmt[] mUpdate = null;
        private SqlStmt[] mQuery = null;
        /**
         * Copies the first block found by getSqlPrePost, reusing its offsets in the template
         * buffer.
         */
        private SqlPrePost(SqlStmt ss)
        {
            super(ss.mSqlStmt, ss.mStart, ss.mEnd);
        }
        /**
         * Runs the block's updates and queries interleaved in the order they were written, merging
         * the two lists on mStart. Each statement first goes through replaceVariables, so a later
         * statement can use ${_0_}, ${_1_} ... holding earlier query results. Every query appends
         * its result to INTERNAL_VARIABLES, or mInvalidQuery when it returns null, which keeps the
         * indexes of later results aligned. Failed updates are only reported to stderr and
         * processing continues.
         */
        private boolean execute(boolean isBegin)
            throws InterruptedException
        {
            int uIdx = 0;
            int qIdx = 0;
            int uTot = (mUpdate != null) ? mUpdate.length : 0;
            int qTot = (mQuery != null) ? mQuery.length : 0;
            int i;
            boolean isQuery;
            String sql; 
            String tmp;
            boolean fail = false;
            String stage = isBegin ? "begin" : "final";
            for (i = 0; i < uTot + qTot; i++)
            {
                isQuery = false;
                // This merge step picks the earlier of the two pending statements. Example:
                // updates at offsets 5 and 60 and a query at 30 run as update, query, update. Once
                // one list is exhausted, the branches below drain the other.
                if (uIdx < uTot && qIdx < qTot)
                {
                    if (mUpdate[uIdx].mStart < mQuery[qIdx].mStart)
                        sql = mUpdate[uIdx++].mSqlStmt;
                    else
                    {
                        sql = mQuery[qIdx++].mSqlStmt;
                        isQuery = true;
                    }
                }
                else if (uIdx < uTot)
                    sql = mUpdate[uIdx++].mSqlStmt;
                else
                {
                    sql = mQuery[qIdx++].mSqlStmt;
                    isQuery = true;
                }
                sql = replaceVariables(sql);
                if (isQuery)
                {
                    if ((tmp = executeQuery(sql, false)) == null)
                    {
                        tmp = mInvalidQuery;
                        ERR.println("database " + stage + " query failed: " + sql);
                    }
                    // Begin and final blocks share this list. If the begin block holds two
                    // queries, the first final query becomes ${_2_}.
                    INTERNAL_VARIABLES.add(tmp);
                }
                else
                {
                    try
                    {
                        executeUpdate(sql);
                    }
                    catch (DatabaseException dbe)
                    {
                        ERR.println("database " + stage + " execute statement failed: " + sql +
                            " becasue of: " + dbe.getMessage());
                    }
                }
            }
            return(fail);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // implementation
    //

    private Reporting()
    {
    }

    // return value of variable varName
    private static String getVariableValue(String varName)
    {
        // Resolves a name in three stages. A name wrapped in underscores, such as _2_, indexes
        // INTERNAL_VARIABLES. Failing that, a predefined name like LAST_DAY_START maps through
        // VARNAME_LIST to mVarNameValue. Otherwise TABLE_LIST is tried, with keys like
        // TRX_TABLE_DAY. Returns null when all three miss.
        String retVal = null;
        int iIdx;
        // evaluate leading _ for internal variables
        if (varName.startsWith("_") && varName.endsWith("_"))
        {
            // A non-numeric or out-of-range index, e.g. _9_ when only two begin queries ran,
            // prints a message and falls through to the other two lookups.
            try
            {
                iIdx = Integer.parseInt(varName.substring(1, varName.length() - 1));
                retVal = INTERNAL_VARIABLES.get(iIdx);
            }
            catch (Throwable t)
            {
                ERR.println("cannot access internal variable: " + varName);
            }
        }
        if (retVal == null)
        {
            Integer varIdx = VARNAME_LIST.get(varName);
            if (varIdx != null)
                retVal = mVarNameValue[varIdx.intValue()];
            else
                retVal = TABLE_LIST.get(varName);
        }
        return(retVal);
    }

    // return true when s is a valid reference to a predefined variable name
    private static boolean isVariable(String s)
    {
        // Accepts only names made solely of digits, upper-case ASCII letters and underscores that
        // trim2Null leaves unchanged. ${LAST_DAY_END} qualifies, while ${x} or ${ DAY } do not.
        String tmp = SysTool.trim2Null(s);
        boolean retVal = false;
        if (tmp != null && tmp.equals(s))
        {
            char[] a = tmp.toCharArray();
            retVal = true;
            for (char c : a)
            {
                retVal = retVal &&
                    ((c >= '0' && c <= '9')
                    ||
                     (c >= 'A' && c <= 'Z')
                    ||
                    c == '_');
            }
        }
        return(retVal);
    }

    // replace all variables in StringBuffer with their values, except for embedded variables (names)
    private static StringBuffer replaceVariables(StringBuffer sb)
    {
        // Edits sb in place and returns the same object. Scanning resumes right after each
        // inserted value, so text inside a value is never expanded again. A well-formed but
        // unknown name is left as it is and skipped. For a malformed name only the ${ is skipped,
        // so in "${a ${DAY}}" the inner ${DAY} is still replaced. A ${ with no later } ends the
        // scan.
        int offs = 0;
        int start, end;
        String tmp, value;
        while (offs >= 0 && (start = sb.indexOf(VARIABLE_BOUND.mPrefix, offs)) >= 0)
        {
            end = sb.indexOf(VARIABLE_BOUND.mPostfix,
                                start + VARIABLE_BOUND.mPrefixLen);
            // end is searched only from just past the opening marker, so end > start simply means
            // a closing brace exists.
            if (end > start)
            {
                tmp = sb.substring(start + VARIABLE_BOUND.mPrefixLen, end);
                if (isVariable(tmp))
                {
                    value = getVariableValue(tmp);
                    if (value != null)
                    {
                        sb.replace(start, end + VARIABLE_BOUND.mPostfixLen, value);
                        // continue right after the inserted value
                        offs = start + value.length();
                    }
                    else
                        offs = end + VARIABLE_BOUND.mPostfixLen;
                }
                else
                    offs = start + VARIABLE_BOUND.mPrefixLen;
            }
            else
                offs = -1;
        }
        return(sb);
    }

    // replace all variables in StringBuffer with their values
    private static String replaceVariables(String s)
    {
        // Used for SQL of begin and final blocks, which are substituted one statement at a time
        // when they run.
        return(replaceVariables(new StringBuffer(s)).toString());
    }

    // return a SqlStmt array containing all sql delimited by bound. records offsets of found statements
    private static SqlStmt[] getSqlStmt(StringBuffer sb, PrePost boundary)
    {
        // Collects tagged blocks in the order they appear and removes one CDATA wrapper from each.
        // Blocks whose content trim2Null maps to null are not recorded, so callers neither run nor
        // remove them. Returns null rather than an empty array when nothing is found.
        List<SqlStmt> list = new ArrayList<SqlStmt>();
        int offs = 0;
        int start, end;
        String tmp;
        while (offs >= 0 && (start = sb.indexOf(boundary.mPrefix, offs)) >= 0)
        {
            end = sb.indexOf(boundary.mPostfix,
                                start + boundary.mPrefixLen);
            if (end > start)
            {
                tmp = sb.substring(start + boundary.mPrefixLen, end);
                // The next search starts after the closing tag, so blocks cannot nest. An opening
                // tag inside a block is treated as part of its content, up to the first closing
                // tag.
                offs = end + boundary.mPostfixLen;
                if ((tmp = SysTool.trim2Null(tmp)) != null)
                {
                    if (tmp.startsWith(CDATA_START) && tmp.endsWith(CDATA_END))
                        tmp = SysTool.trim2Null(tmp.substring(CDATA_START_LEN,
                            tmp.length() - CDATA_END_LEN));
                    if (tmp != null)
                        list.add(new SqlStmt(tmp, start, offs));
                }
            }
            else
                offs = -1;
        }
        return(list.size() > 0 ? list.toArray(new SqlStmt[0]) : null);
    }

    // return a SqlStmt array containing all sql delimited by bound. records offsets of found statements
    private static SqlStmt[] getSqlStmt(String s, PrePost boundary)
    {
        // Searches a copy, so the recorded offsets refer to positions in s.
        return(getSqlStmt(new StringBuffer(s), boundary));
    }

    // return first <rsUPDATE> and <rsQUERY> array containing all sql delimited by bound
    // removes found <rs> statements from source when found
    private static SqlPrePost getSqlPrePost(StringBuffer sb, PrePost boundary)
    {
        // Only the first block found is split into updates and queries, but every block of this
        // kind is deleted from sb. Deletion goes from the last block back to the first so earlier
        // offsets stay valid. Example: with blocks at [10,40) and [100,150), [100,150) is deleted
        // first and [10,40) remains where it was.
        SqlStmt[] sa = getSqlStmt(sb, boundary);
        SqlPrePost p = null;
        if (sa != null && sa.length > 0)
        {
            p = new SqlPrePost(sa[0]);
            p.mUpdate = getSqlStmt(p.mSqlStmt, RSUPDATE_BOUND);
            p.mQuery = getSqlStmt(p.mSqlStmt, RSQUERY_BOUND);
            for (int i = sa.length - 1; i >= 0; i--)
                sb.delete(sa[i].mStart, sa[i].mEnd);
        }
        return(p);
    }

    // db update helper
    private static void executeUpdate(String sql)
        throws DatabaseException, InterruptedException
    {
        // The debug entry is written only when executeUpdate returned without throwing.
        mDatabase.executeUpdate(sql);
        if (LOG.isDebugEnabled())
            LOG.log(LogCode.DBG_DEBUG, sql + " = true");
    }

    // db query helper
    private static String executeQuery(String sql, boolean formatted)
        throws InterruptedException
    {
        // Builds the text that replaces a query or table tag. Formatted output has one row per
        // result row and one cell per column, led by a running-number cell when TableRowNr is set.
        // Unformatted output is produced only for exactly one column and exactly one row. More
        // rows or several columns give nothing. An empty result gives mNoResult, wrapped as one
        // row and cell when formatted. Whatever leaves the buffer empty is returned as null.
        StringBuffer sb = new StringBuffer();
        RobustConnection.RobustResultSet rs = null;
        int i, cols = 0;
        int cnt = 0;
        String tmp;
        try
        {
            rs = mDatabase.getResultSet(sql);
            if (rs != null)
            {
                try
                {
                    // Any failure here other than interruption leaves cols at 0, which produces no
                    // text and thus null.
                    cols = rs.getMetaData().getColumnCount();
                }
                catch (InterruptedException ie)
                {
                    throw(ie);
                }
                catch(Throwable t){}
                if (cols > 0)
                {
                    if (rs.next())
                    {
                        if (formatted)
                        {
                            while (true)
                            {
                                sb.append(mTableRowPrefix);
                                if (mTableRowNr)
                                {
                                    // The pre-increment numbers rows from 1.
                                    sb.append(mTableCellPrefix + (++cnt) + mTableCellPostfix);
                                }
                                for (i = 0; i < cols; i++)
                                {
                                    // A SQL NULL comes out as the text null, both through string
                                    // concatenation here and through StringBuffer.append below.
                                    tmp = rs.getString(i + 1);
                                    sb.append(mTableCellPrefix + tmp + mTableCellPostfix);
                                }
                                sb.append(mTableRowPostfix);
                                if (!rs.next())
                                    break;
                            }
                        }
                        else if (cols == 1)
                        {
                            tmp = rs.getString(1);
                            // Peeking at a second row decides the case: if one exists, the first
                            // value is dropped and the result is null.
                            if (!rs.next())
                                sb.append(tmp);
                        }
                    }
                    else if (formatted || cols == 1)
                    {
                        if (formatted)
                        {
                            sb.append(mTableRowPrefix);
                            sb.append(mTableCellPrefix);
                        }
                        sb.append(mNoResult);
                        if (formatted)
                        {
                            sb.append(mTableCellPostfix);
                            sb.append(mTableRowPostfix);
                        }
                    }
                }
            }
        }
        catch (InterruptedException ie)
        {
            // Interruption is rethrown. Every other error is swallowed and keeps whatever had
            // already been appended.
            throw(ie);
        }
        catch(Throwable t){}
        finally
        {
            if (rs != null)
                try
                {
                    // Closes the statement that produced the result set and ignores any error from
                    // doing so.
                    rs.getStatement().close();
                }
                catch(Throwable t){}
        }
        // A single empty value or a failure before any output also ends up here as null, which
        // callers turn into mInvalidQuery.
        if (sb.length() == 0)
            sb = null;
        if (LOG.isDebugEnabled())
            LOG.log(LogCode.DBG_DEBUG, sql + (sb != null ? " != null" : " == null"));
        return(sb != null ? sb.toString() : null);
    }

    // db query & table output helper
    private static String executeTable(String sql)
        throws InterruptedException
    {
        // Unlike the query loop in main, a failure here is replaced with mInvalidQuery without any
        // stderr message.
        String retVal = executeQuery(sql, true);
        if (retVal == null)
            retVal = mInvalidQuery;
        return(retVal);
    }

    // return a FormatedDate of mRefDate rolled field - 1
    private static FormatedDate rollTimestamp(int field)
    {
        // Calendar.add clamps the day when the target month is shorter. Example: MONTH on the 31st
        // of March gives the last day of February.
        Calendar c = new GregorianCalendar();
        c.setTime(mRefDate);
        c.add(field, -1);
        return(new FormatedDate(c.getTime()));
    }

    // return a FormatedDate of d without time, with MONTH = month and DAY_OF_MONTH = dayOfMonth
    private static FormatedDate setTimestamp(Date d, int month, int dayOfMonth)
    {
        // month is 1-based (1..12) and converted to Calendar's 0-based MONTH. A month or
        // dayOfMonth of 0 or less leaves that field unchanged. Example: setTimestamp(d, 1, 1)
        // gives January 1 of d's year, with the time cleared by SysTool.clearTime.
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        c = SysTool.clearTime(c);
        if (month > 0)   // 1..12
            c.set(Calendar.MONTH, month - 1);
        if (dayOfMonth > 0)
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return(new FormatedDate(c.getTime()));
    }

    // initialize variable nameIndex
    private static String initVariableValue(int nameIndex)
    {
        // Each start/end pair runs from the start of the previous period to the start of the
        // current one, e.g. LAST_DAY_START is one day before mRefDate and LAST_DAY_END is mRefDate
        // itself. Month and year ends are the first day of the current month or year. An index
        // with no case returns null, which init treats as fatal.
        String retVal = null;
        Calendar c;
        switch (nameIndex)
        {
            case VARNAME_TIMESTAMP:
                retVal = TIMESTAMP.toString();
                break;
            case VARNAME_DATE:
                retVal = FormatedDate.format(TIMESTAMP);
                break;
            case VARNAME_TIME:
                retVal = FormatedTime.format(TIMESTAMP);
                break;
            case VARNAME_LAST_DAY_START:
                retVal = rollTimestamp(Calendar.DAY_OF_YEAR).toString();
                break;
            case VARNAME_LAST_DAY_END:
                retVal = mRefDate.toString();
                break;
            case VARNAME_LAST_WEEK_START:
            case VARNAME_LAST_WEEK_END:
                // Walks back one day at a time until WEEK_OF_YEAR changes, then steps forward one
                // day. This lands on the first day of the week for the default locale, which main
                // sets to US (Sunday) unless -l is given. Example: a Wednesday reference date
                // gives that week's Sunday as LAST_WEEK_END and, after the one-week step back, the
                // Sunday before it as LAST_WEEK_START. A Sunday reference date is its own week
                // end.
                c = new GregorianCalendar();
                c.setTime(mRefDate);
                if (nameIndex == VARNAME_LAST_WEEK_START)
                    c.add(Calendar.WEEK_OF_YEAR, -1);
                int dummy = c.get(Calendar.WEEK_OF_YEAR);
                do
                {
                    c.add(Calendar.DAY_OF_YEAR, - 1);
                }
                while (dummy == c.get(Calendar.WEEK_OF_YEAR));
                // Undoes the last step, which crossed into the earlier week.
                c.add(Calendar.DAY_OF_YEAR, 1);
                retVal = new FormatedDate(c.getTime()).toString();
                break;
            case VARNAME_LAST_MONTH_START:
                // Rolls back a month first, then sets day 1: a reference date in March gives
                // February 1.
                retVal = setTimestamp(rollTimestamp(Calendar.MONTH), 0, 1).toString();
                break;
            case VARNAME_LAST_MONTH_END:
                retVal = setTimestamp(mRefDate, 0, 1).toString();
                break;
            case VARNAME_LAST_YEAR_START:
                // Rolls back a year, then sets January 1 of that previous year.
                retVal = setTimestamp(rollTimestamp(Calendar.YEAR), 1, 1).toString();
                break;
            case VARNAME_LAST_YEAR_END:
                retVal = setTimestamp(mRefDate, 1, 1).toString();
                break;
            case VARNAME_WEEK_DAY:
                // Weekday and month names follow the default locale, which is English unless -l
                // keeps the system locale.
                retVal = new SimpleDateFormat("EEEE").format(mRefDate);
                break;
            case VARNAME_DAY:
                c = new GregorianCalendar();
                c.setTime(mRefDate);
                retVal = Integer.toString(c.get(Calendar.DATE));
                break;
            case VARNAME_MONTH:
                c = new GregorianCalendar();
                c.setTime(mRefDate);
                // Calendar.MONTH is 0-based, so 1 is added to give 1..12.
                retVal = Integer.toString(c.get(Calendar.MONTH) + 1);
                break;
            case VARNAME_MONTHNAME:
                retVal = new SimpleDateFormat("MMMM").format(mRefDate);
                break;
            case VARNAME_YEAR:
                c = new GregorianCalendar();
                c.setTime(mRefDate);
                retVal = Integer.toString(c.get(Calendar.YEAR));
                break;
            // Placeholder values. main overwrites TEMPLATE and OUTFILE once the template is known
            // and the output name has been formed.
            case VARNAME_TEMPLATE:
                retVal = "<unknown template file>";
                break;
            case VARNAME_OUTFILE:
                retVal = "<unknown out file>";
                break;
        }
        return(retVal);
    }

    /**
     * Uses reflection over this class's own fields. Each int field whose name starts with VARNAME_
     * contributes its suffix as a variable name, stored at the index given by its value.
     * mVarNameLen keeps the longest suffix for aligned printing. VARNAME_PREFIX is a String and
     * therefore not counted. Any failure, including a value outside 0..count-1 or finding no such
     * field, ends the program with status 3.
     */
    private static void initVarNameList()
    {
        final int mayorPrefixLen = VARNAME_PREFIX.length();
        int cnt = 0;
        String n;
        int i;
        try
        {
            Field[] fa = (Reporting.class).getDeclaredFields();
            if (fa != null)
            {
                // The first pass only counts matching fields, so the array can be sized before the
                // second pass fills it.
                for (Field f : fa)
                    if (f.getType() == int.class && f.getName().startsWith(VARNAME_PREFIX))
                        cnt++;
                if (cnt > 0)
                {
                    mVarName = new String[cnt];
                    for (Field f : fa)
                    {
                        if (f.getType() == int.class)
                        {
                            n = f.getName();
                            if (n.startsWith(VARNAME_PREFIX))
                            {
                                i = f.getInt(null);
                                n = n.substring(mayorPrefixLen);
                                // cnt is reused here as the suffix length, since the count is no
                                // longer needed.
                                cnt = n.length();
                                mVarName[i] = n;
                                mVarNameLen = cnt > mVarNameLen ? cnt : mVarNameLen;
                                VARNAME_LIST.put(n, i);
                            }
                        }
                    }
                }
            }
            if (VARNAME_LIST.size() <= 0)
                throw (new Exception());
        }
        catch(Throwable t)
        {
            ERR.println("program terminate with a fatal error");
            System.exit(3);
        }
    }

    /**
     * Builds TABLE_LIST keys. A month of 1..12 gives TRX_TABLE_YEAR_MM_DD and a month of 0 or less
     * gives TRX_TABLE_MONTH_DD, both zero-padded. Example: (3, 7) gives TRX_TABLE_YEAR_03_07 and
     * (-1, 25) gives TRX_TABLE_MONTH_25.
     */
    private static String getVarName(int month, int dayOfMonth)
    {
        String prefix = TRX_TABLE + "_";
        String retVal;
        if (month <= 0)
            retVal = prefix + "MONTH" + "_";
        else
        {
            prefix = prefix + "YEAR" + "_";
            if (month < 10)
                prefix = prefix + "0";
            retVal = prefix + month + "_";
        }
        if (dayOfMonth < 10)
            retVal = retVal + "0";
        return(retVal + dayOfMonth);
    }

    // initialize predefined variables
    private static void init()
    {
        // Must run after argument parsing and the locale change in main, since every value derives
        // from mRefDate and the default locale. After filling mVarNameValue, it maps each day of
        // the previous year to a TRX_TABLE_YEAR key, each day of the previous month to a
        // TRX_TABLE_MONTH key, and the previous day to TRX_TABLE_DAY. Each value comes from
        // DatabaseUtils.getTableName for that day.
        initVarNameList();
        if (mVarName.length > 0)
        {
            String n;
            String sqlTable;
            Calendar c = new GregorianCalendar();
            mVarNameValue = new String[mVarName.length];
            for (String s : mVarName)
            {
                Integer ii = VARNAME_LIST.get(s);
                int i = ii.intValue();
                mVarNameValue[i] = initVariableValue(i);
                // Only an index without a case in initVariableValue yields null here.
                if (mVarNameValue[i] == null)
                {
                    ERR.println("initialisation of variable: '" + s + "' failed");
                    System.exit(3);
                }
            }
            try
            {
                // The stored LAST_YEAR_START string is parsed back into a date. A ParseException
                // aborts initialisation as a RuntimeException, which main's outer handler turns
                // into status 3.
                c.setTime(new FormatedDate(mVarNameValue[VARNAME_LAST_YEAR_START]));
            }
            catch (ParseException pe)
            {
                throw (new RuntimeException(pe));
            }
            int year = c.get(Calendar.YEAR);
            // Loops until the year changes, so a leap year yields 366 keys and any other year 365.
            do
            {
                // c.MONTH and c.DATE are the static Calendar constants read through the instance.
                n = getVarName(c.get(c.MONTH) + 1, c.get(c.DATE));
                sqlTable = DatabaseUtils.getTableName(new FormatedDate(c.getTime()));
                TABLE_LIST.put(n, sqlTable);
                c.add(Calendar.DAY_OF_YEAR, 1);
            }
            while (c.get(Calendar.YEAR) == year);
            try
            {
                c.setTime(new FormatedDate(mVarNameValue[VARNAME_LAST_MONTH_START]));
            }
            catch (ParseException pe)
            {
                throw (new RuntimeException(pe));
            }
            // The same walk over the previous month yields 28 to 31 keys, numbered by day only.
            int month = c.get(c.MONTH);
            do
            {
                n = getVarName(-1, c.get(c.DATE));
                sqlTable = DatabaseUtils.getTableName(new FormatedDate(c.getTime()));
                TABLE_LIST.put(n, sqlTable);
                c.add(Calendar.DAY_OF_YEAR, 1);
            }
            while (c.get(c.MONTH) == month);
            n = TRX_TABLE + "_" + "DAY";
            try
            {
                sqlTable = DatabaseUtils.getTableName(new FormatedDate(mVarNameValue[VARNAME_LAST_DAY_START]));
            }
            catch (ParseException pe)
            {
                throw (new RuntimeException(pe));
            }
            TABLE_LIST.put(n, sqlTable);
        }
    }

    /**
     * Writes every predefined variable inside an HTML comment placed before the report body. Names
     * are padded with spaces to mVarNameLen so the equals signs line up. Internal and table
     * variables are not listed.
     */
    private static void printVariables(PrintStream out)
    {
        if (mVarName != null && mVarName.length > 0)
        {
            String tmp;
            String spc = SysTool.newString(' ', mVarNameLen);
            out.println("<!--");
            out.println("Variable listing:");
            for (String s : mVarName)
            {
                tmp = (s + spc).substring(0, mVarNameLen);
                out.println("  " + tmp + " = " + getVariableValue(s));
            }
            out.println("-->");
        }
    }

    /**
     * Supplies the %o values for mask2String. Index 0 is the template name without its last
     * extension; the name is kept whole when it has no dot or its only dot is the first character.
     * Indexes 1 to 4 are LAST_DAY_START, LAST_WEEK_START, LAST_MONTH_START and LAST_YEAR_START.
     * Example: "daily.tpl" gives "daily" at %o0.
     */
    private static String[] getArgs(String templateName)
    {
        int dot = templateName.lastIndexOf('.');
        String[] a = new String[] {
            templateName,
            mVarNameValue[VARNAME_LAST_DAY_START],
            mVarNameValue[VARNAME_LAST_WEEK_START],
            mVarNameValue[VARNAME_LAST_MONTH_START],
            mVarNameValue[VARNAME_LAST_YEAR_START]};
        if (dot > 0)
            a[0] = templateName.substring(0, dot);
        return(a);
    }

    // read the configuration file. return true on success
    private static boolean readIni(String iniFileName, String iniOutFileMask)
    {
        // Loads iniFileName, or reporting.ini when it is null. A missing Database section returns
        // false at once. Any exception also returns false, which main reports as an invalid
        // configuration file. Fields assigned before the exception keep their new values.
        boolean iniOk = false;
        Profile p;
        Configuration cfg;
        String s;
        int typ;
        try
        {
            p = new Profile(iniFileName != null ? iniFileName : DEF_INIFILE);
            if (!p.existsSection(PRF_SECT_DATABASE))
            {
                ERR.println("no section [" + PRF_SECT_DATABASE + "] found");
                return(iniOk);
            }
            cfg = Configuration.valueOf(p, PRF_SECT_DATABASE);
            mDbCfg = new DatabaseConfiguration(cfg);
                
            cfg = Configuration.valueOf(p, PRF_SECT_GENERAL);
            mOutFileMask = iniOutFileMask != null ? iniOutFileMask : cfg.getTrimmedValue(PRF_KEY_OUT_FILE_MASK);
            if ((s = cfg.getTrimmedValue(PRF_KEY_NO_RESULT)) != null)
                mNoResult = s;
            if ((s = cfg.getTrimmedValue(PRF_KEY_INVALID_QUERY)) != null)
                mInvalidQuery = s;
            mTableRowNr = cfg.getValue(PRF_KEY_TABLE_ROW_NR, false);
            mPrintVariables = cfg.getValue(PRF_KEY_PRINT_VARIABLES, false);
            // The value must contain ${ROW} after at least one character and be followed by at
            // least two. Example: "<tr class=a>${ROW}</tr>" gives the prefix "<tr class=a>" and
            // the postfix "</tr>", each followed by a newline. Any other value keeps the defaults.
            s = cfg.getTrimmedValue(PRF_KEY_TABLE_ROW);
            if (s != null)
            {
                typ = s.indexOf(TABLE_ROW);
                int stop = typ + TABLE_ROW.length();
                if (typ > 0 && stop + 1 < s.length())
                {
                    mTableRowPrefix = s.substring(0, typ) + "\n";
                    mTableRowPostfix = s.substring(stop) + "\n";
                }
                else
                    ERR.println("ini entry " + PRF_KEY_TABLE_ROW + " is invalid - using default");
            }
            // The same rule applies to ${VALUE}, except that only the postfix gets a newline, so
            // each cell ends its own line.
            s = cfg.getTrimmedValue(PRF_KEY_TABLE_CELL);
            if (s != null)
            {
                typ = s.indexOf(TABLE_VALUE);
                int stop = typ + TABLE_VALUE.length();
                if (typ > 0 && stop + 1 < s.length())
                {
                    mTableCellPrefix = s.substring(0, typ);
                    mTableCellPostfix = s.substring(stop) + "\n";
                }
                else
                    ERR.println("ini entry " + PRF_KEY_TABLE_CELL + " is invalid - using default");
            }
            iniOk = true;
        }
        catch(Throwable t){}
        return (iniOk);
    }    

    /**
     * Turns an output-name mask into a SimpleDateFormat pattern and formats the current clock time
     * with it, not mRefDate. %h %m %s %x %D %M %Y %y become HH mm ss SSS dd MM yyyy yy and %% is a
     * literal percent. %oN inserts getArgs value N literally, and %o alone inserts value 0. Other
     * text is wrapped in single quotes so it is not read as pattern letters. A null mask, an
     * unknown % code or a trailing % gives null.
     */
    private static String mask2String(String mask, Object[] queryResult)
    {
        StringBuilder sb = null;
        String s = null;
        int i;
        if (mask != null)
        {
            char c, c1;
            int maxIdx = mask.length();
            boolean fail = false;
            // firstIt is true while no quoted run is open. It decides whether a quote must be
            // opened before literal text or closed before a pattern code.
            boolean firstIt = true;
            sb = new StringBuilder();
            for (i = 0; !fail && i < maxIdx; i++)
            {
                c = mask.charAt(i);
                if (c == '%')
                {
                    if (++i < maxIdx)
                    {
                        c1 = mask.charAt(i);
                        if (c1 != 'o' && c1 != '%')
                        {
                            // close quote if last char was quoted text
                            if (!firstIt)
                                sb.append("'");
                            firstIt = true;
                            switch(c1)
                            {
                                case 'h':
                                    sb.append("HH");
                                    break;
                                case 'm':
                                    sb.append("mm");
                                    break;
                                case 's':
                                    sb.append("ss");
                                    break;
                                case 'x':
                                    sb.append("SSS");
                                    break;
                                case 'D':
                                    sb.append("dd");
                                    break;
                                case 'M':
                                    sb.append("MM");
                                    break;
                                case 'Y':
                                    sb.append("yyyy");
                                    break;
                                case 'y':
                                    sb.append("yy");
                                    break;
                                default:
                                    fail = true;
                                    sb = null;
                            }
                        }
                        else
                        {
                            // open quote unless last char was quoted text
                            if (firstIt)
                                sb.append("'");
                            firstIt = false;
                            if (c1 == 'o')
                            {
                                // With no arguments, %o inserts nothing and any digits after it
                                // stay as quoted literal text.
                                if (queryResult != null && queryResult.length > 0)
                                {
                                    Number n;
                                    int j = -1;
                                    // DECIMAL_FORMAT reads the digits right after %o. If pp
                                    // advanced past i + 1, digits were found.
                                    ParsePosition pp = new ParsePosition(i + 1);
                                    synchronized(DECIMAL_FORMAT)
                                    {
                                        n = DECIMAL_FORMAT.parse(mask, pp);
                                    }
                                    int idx = pp.getIndex() - 1;
                                    if (idx > i)
                                        j = n.intValue();
                                    else
                                        j= 0;   // no index, use first element
                                    // An index beyond the argument array, or a null element,
                                    // inserts nothing.
                                    if (j >= 0 && j < queryResult.length && queryResult[j] != null)
                                        sb.append(queryResult[j].toString());
                                    // i becomes the last digit consumed, so the loop increment
                                    // continues after the number. Without digits idx equals i and
                                    // nothing is skipped.
                                    i = idx;
                                }
                            }
                            else
                            {   // == '%'
                                sb.append("%");
                            }
                        }
                    }
                    else
                    {
                        fail = true;
                        sb = null;
                    }
                }
                else
                {   // open quote unless last char was quoted text
                    if (firstIt)
                        sb.append("'");
                    firstIt = false;
                    sb.append(c);
                }
            }
            if (!fail)
            {   // close quote if mask ends on quoted text
                if (!firstIt)
                    sb.append("'");
                // Example: "rep_%o0_%Y%M%D.html" with "daily" at index 0 becomes the pattern
                // 'rep_daily_'yyyyMMdd'.html'. The result is rep_daily_ followed by the current
                // year, month and day, then .html.
                SimpleDateFormat sdf = new SimpleDateFormat(sb.toString());
                sb = new StringBuilder(sdf.format(new Date()));
            }
        }
        return(sb != null ? sb.toString() : s);
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    //  main
    //    
    public static void main(String[] args)
    {
        // Stays 2 when arguments, template, configuration or output mask are unusable or the
        // database cannot be opened. Only a completed run sets 0.
        int exitStatus = 2;

        try
        {
            boolean leaveLocale = false;
            String iniFileName = null;
            String s;
            String iniOutFileMask = null;
            File templateFile = null;

            if (args != null)
            {
                for (String arg : args)
                {
                    if ((s = SysTool.trim2Null(arg)) != null)
                    {
                        if (s.charAt(0) == '-')
                        {
                            int sLen = s.length();
                            if (sLen > 1)
                            {
                                switch(s.charAt(1))
                                {
                                    case 'd':
                                        // An unparsable date makes the FormatedDate constructor
                                        // throw, and the outer handler ends with status 3.
                                        if (sLen > 2)
                                            mRefDate = new FormatedDate(s.substring(2));
                                        else
                                        {
                                            ERR.println("invalid command line option: " + s);
                                            System.exit(exitStatus);
                                        }
                                        break;
                                    case 'i':
                                        if (sLen > 2)
                                            iniFileName = SysTool.trim2Null(s.substring(2));
                                        else
                                        {
                                            ERR.println("invalid command line option: " + s);
                                            System.exit(exitStatus);
                                        }
                                        break;
                                    case 'l':
                                        leaveLocale = true;
                                        break;
                                    case 'o':
                                        if (sLen > 2)
                                            iniOutFileMask = SysTool.trim2Null(s.substring(2));
                                        else
                                        {
                                            ERR.println("invalid command line option: " + s);
                                            System.exit(exitStatus);
                                        }
                                        break;
                                    default:
                                }
                            }
                        }
                        else
                        {   // template file
                            templateFile = new File(s);
                        }
                    }
                }
            }

            // The file length is cast to int and must be positive. It also sets how many bytes the
            // read loop below waits for.
            int contentLen = 0;
            if (templateFile == null)
            {
                ERR.println("missing template file");
            }
            else if (!templateFile.exists())
            {
                ERR.println("template file does not exist: " + templateFile);
            }    
            else if ((contentLen = (int)templateFile.length()) <= 0)
            {
                ERR.println("template file contains no data: " + templateFile);
            }
            else if (!readIni(iniFileName, iniOutFileMask))
            {
                ERR.println("invalid configuration file: " + (iniFileName != null ? iniFileName : DEF_INIFILE));
            }    
            else
            {
                FileInputStream fis = null;
                PrintStream ps = null;
                byte[] nul = new byte[BUFFER_SIZE];
                int contentRead = 0;
                int mustReadAll = contentLen;
                int readLen;
                StringBuffer content;
                SqlPrePost sqlBegin, sqlFinal;
                boolean readOnly;
                SqlStmt[] sa;
                String outFileName;
                if (!leaveLocale)
                {
                    // set default locale to US unless -l was given
                    try
                    {
                        Locale.setDefault(Locale.US);
                    }
                    catch(Throwable t){}
                }
                // init must follow the locale change and precede getArgs, which reads the computed
                // date values.
                init();
                try
                {
                    // The output name is resolved before the template is read. A null name skips
                    // all further work and reports the mask.
                    outFileName = mask2String(mOutFileMask, getArgs(templateFile.getName()));
                    if (outFileName != null)
                    {
                        fis = new FileInputStream(templateFile);
                        content = new StringBuffer();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream(mustReadAll);
                        // Reads until as many bytes as the earlier length have arrived.
                        // bos.toString() then decodes them with the platform default charset.
                        while (contentRead < mustReadAll)
                        {
                            if ((readLen = fis.read(nul, 0, BUFFER_SIZE)) > 0)
                            {
                                bos.write(nul, 0, readLen);
                                contentRead += readLen;
                            }
                        }
                        content.append(bos.toString());
                        // Set before any substitution so ${TEMPLATE} and ${OUTFILE} show real
                        // values.
                        mVarNameValue[VARNAME_TEMPLATE] = templateFile.toString();
                        mVarNameValue[VARNAME_OUTFILE] = outFileName;
                        // The database opens read-only only when neither the begin block, the
                        // final block nor the body contains an update tag. Begin and final blocks
                        // are cut out of content first, so their inner updates are counted only
                        // through mUpdate.
                        readOnly = true;
                        sqlBegin = getSqlPrePost(content, RSBEGIN_BOUND);
                        if (sqlBegin != null && readOnly)
                            readOnly = sqlBegin.mUpdate == null;
                        sqlFinal = getSqlPrePost(content, RSFINAL_BOUND);
                        if (sqlFinal != null && readOnly)
                            readOnly = sqlFinal.mUpdate == null;
                        sa = getSqlStmt(content, RSUPDATE_BOUND);
                        if (readOnly)
                            readOnly = sa == null;
                        // setReadOnly must precede getInstance. A DatabaseException leaves
                        // mDatabase null, which is reported below as a failed connection.
                        try
                        {
                            mDbCfg.setReadOnly(readOnly);
                            mDatabase = DatabaseFactory.getInstance(mDbCfg);
                        }
                        catch(DatabaseException dbe){}
                        if (mDatabase != null)
                        {
                            // The output file is created before the begin block runs, so a failure
                            // after this point can leave an empty file behind.
                            ps = new PrintStream(new FileOutputStream(outFileName));
                            // Begin SQL runs before the body is substituted, so its query results
                            // are available in the body as ${_N_}.
                            if (sqlBegin != null)
                                sqlBegin.execute(true);
                            // Substitution happens before tags are searched, so body SQL can use
                            // names such as ${TRX_TABLE_DAY}. All following offsets refer to the
                            // substituted buffer.
                            StringBuffer sb = replaceVariables(content);
                            SqlStmt[] sup = getSqlStmt(sb, RSUPDATE_BOUND);
                            if (sup != null)
                            {
                                // Update tags are removed back to front to keep earlier offsets
                                // valid, then executed front to back in template order. A failing
                                // statement is reported by its position and the rest still run.
                                int limU = sup.length;
                                for (int i = limU - 1; i >= 0; i--)
                                    sb.delete(sup[i].mStart, sup[i].mEnd);
                                for (int i = 0; i < limU; i++)
                                {
                                    try
                                    {
                                        executeUpdate(sup[i].mSqlStmt);
                                    }
                                    catch (DatabaseException dbe)
                                    {
                                        ERR.println("database execute statement failed - update statement " + i +
                                            " because of: " + dbe.getMessage());
                                    }
                                }
                            }
                            // Queries are replaced from last to first, so text of a different
                            // length does not shift the offsets of earlier tags. They therefore
                            // also execute in reverse template order. A failed query leaves
                            // mInvalidQuery in the output.
                            SqlStmt[] sq = getSqlStmt(sb, RSQUERY_BOUND);
                            if (sq != null)
                                for (int i = sq.length - 1; i >= 0; i--)
                                {
                                    String squ = executeQuery(sq[i].mSqlStmt, false);
                                    if (squ == null)
                                    {
                                        squ = mInvalidQuery;
                                        ERR.println("database query failed: " + sq[i].mSqlStmt);
                                    }
                                    sb.replace(sq[i].mStart, sq[i].mEnd, squ);
                                }
                            // Table tags are searched only after every query tag has been
                            // replaced, using the same back-to-front replacement.
                            SqlStmt[] st = getSqlStmt(sb, RSTABLE_BOUND);
                            if (st != null)
                                for (int i = st.length - 1; i >= 0; i--)
                                    sb.replace(st[i].mStart, st[i].mEnd, executeTable(st[i].mSqlStmt));
                            // The variable listing, when enabled, goes in front of the body.
                            if (mPrintVariables)
                                printVariables(ps);
                            ps.println(sb.toString());
                            // The final block runs after the body has been printed, so its query
                            // results go into INTERNAL_VARIABLES but cannot appear in this output.
                            if (sqlFinal != null)
                                sqlFinal.execute(false);
                            exitStatus = 0;
                        }
                        else
                        {
                            ERR.println("cannot connect to database");
                        }
                    }
                    else
                    {
                        ERR.println("cannot create out file from mask: " + mOutFileMask);
                    }
                }
                catch(IOException ioe)
                {
                    exitStatus = 3;
                    ERR.println("IOException: " + ioe.getMessage());
                }
                finally
                {
                    // Runs on every path through the inner try, including when the database was
                    // never opened.
                    if (ps != null) try {ps.close();}catch(Throwable t){}
                    if (fis != null) try {fis.close();}catch(Throwable t){}
                    if (mDatabase != null)
                    {
                        mDatabase.terminate();
                    }
                }
            }
        }
        catch(Throwable t)
        {
            // Any other failure, such as an invalid -d date or a ParseException wrapped by init,
            // ends with status 3 and a stack trace.
            exitStatus = 3;
            ERR.println("Exception: " + t.getMessage());
            t.printStackTrace();
        }

        if (exitStatus > 0)
            ERR.println("terminated with exit code: " + exitStatus);
        System.exit(exitStatus);
    }

    // synchronize use of this object
    private static final DecimalFormat DECIMAL_FORMAT;

    /**
     * Declared after main but initialised when the class loads, before main runs. Both separators
     * are set to the NUL character and grouping is off, so parsing an %o index stops at the first
     * non-digit: in %o1.html the dot is not taken as a decimal point and 1 is the index. Callers
     * synchronize on the object because DecimalFormat is not thread-safe.
     */
    static
    {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('\000');
        dfs.setGroupingSeparator('\000');
        DECIMAL_FORMAT = new DecimalFormat();
        DECIMAL_FORMAT.setDecimalFormatSymbols(dfs);
        DECIMAL_FORMAT.setParseIntegerOnly(true);
        DECIMAL_FORMAT.setGroupingUsed(false);
    }
}
