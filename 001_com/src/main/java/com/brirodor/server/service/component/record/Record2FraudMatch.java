/*
 * Matches a stream of CSV fraud records against database rows and marks each matched row. The
 * first record of each input is the header, and every later record is cut down to the configured
 * columns. Each record is looked up by key and an amount band in the table for its day, or failing
 * that in the tables of nearby days. The closest unclaimed row is then updated with the fraud
 * flag, a fraud timestamp and the remaining CSV values. Matched records go to an archive file,
 * unmatched ones to an outgoing file, and records that fail to parse or query go unfiltered to a
 * bad file. handleProperty supplies the file name, request runs once per record, finish logs
 * counts, closes files and resets per-file state, and terminate releases the database.
 */
package com.brirodor.server.service.component.record;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.Column;
import com.brirodor.server.database.ColumnType;
import com.brirodor.server.database.DatabaseConfiguration;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.DatabaseUtils;
import com.brirodor.server.database.QueryResult;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.csv.CsvWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Consumes String[] records and produces Void results; all output goes to files and to the
 * database.
 */
public class Record2FraudMatch extends AbstractComponent<String[],Void> {
    //------------------------------------------------------------------------------------------------------------------
    // constants
    //------------------------------------------------------------------------------------------------------------------
    private static final String CFG_BASEDIR = "BaseDir";
    /**
     * An explicit ArchiveDir, BadDir or OutgoingDir wins; otherwise each falls back to BaseDir
     * plus the matching default below, and an output whose directory stays null is never written.
     */
    private static final String CFG_ARCHIVEDIR = "ArchiveDir";
    private static final String CFG_BADDIR = "BadDir";
    private static final String CFG_OUTGOING_DIR = "OutgoingDir";
    private static final String CFG_CHARSET = "Charset";
    private static final String CFG_DATABASE = "Database";
    private static final String CFG_ONE_TABLE = "OneTable";
    private static final String CFG_INFIX = "Infix";
    /**
     * VarsCSV and VarsDB are parallel lists: the i-th CSV column name pairs with the i-th database
     * column name.
     */
    private static final String CFG_CSV_COLS = "VarsCSV";
    private static final String CFG_DB_COLS = "VarsDB";
    private static final String CFG_KEY = "Key";
    /**
     * Day and Amount each take "column,min,max" as parsed by Range; in one-table mode Day only
     * needs the column.
     */
    private static final String CFG_DAY = "Day";
    private static final String CFG_AMOUNT = "Amount";
    /**
     * FraudFlag takes "column,value": the value is written on a match, and rows whose flag column
     * is already non-null are left out of the lookup.
     */
    private static final String CFG_FRAUD_FLAG = "FraudFlag";
    private static final String CFG_FRAUD_DATE = "FraudDate";
    /**
     * DBFill lists database columns that each input's CSV header must contain.
     */
    private static final String CFG_FRAUD_COL = "DBFill";

    private static final String DEF_ARCHIVEDIR = "/archive";
    private static final String DEF_BADDIR = "/bad";
    private static final String DEF_OUTGOING_DIR = "/outgoing";
    private static final boolean DEF_ONE_TABLE = false;
    /**
     * With one table the infix defaults to TABLE, with several tables it has no default; either
     * way it is handed to DatabaseUtils.getTableName.
     */
    private static final String DEF_INFIX_ONE_TABLE = "TABLE";
    private static final String DEF_INFIX_MULTI_TABLES = null;

    /**
     * Identity columns of every target table; ID_KEY, ID_DATE and ID_COUNT together address one
     * row in the UPDATE.
     */
    private static final Column COL_KEY = new Column("ID_KEY",ColumnType.VARCHAR_4000, false);
    private static final Column COL_DATE = new Column("ID_DATE",ColumnType.VARCHAR_4000, false);
    private static final Column COL_COUNT = new Column("ID_COUNT",ColumnType.VARCHAR_4000, false);
    private static final Column[] CONST_COLUMNS = new Column[] {COL_KEY, COL_DATE, COL_COUNT};

    private static final String ZIP_EXT = ".zip";
    /**
     * Length of ".zip", used to strip the extension from the zip entry name.
     */
    private static final int ZIP_EXT_LEN = 4;

    private static final char SEP_CHAR = ',';
    private static final char QUOTE_CHAR = '"';
    /**
     * Empty array handed to toArray so the result is typed String[].
     */
    private static final String[] STRING_ARRAY = new String[0];

    //------------------------------------------------------------------------------------------------------------------
    // definitions
    //------------------------------------------------------------------------------------------------------------------
    private class Range {
        //--------------------------------------------------------------------------------------------------------------
        // fields
        //--------------------------------------------------------------------------------------------------------------
        private final String mName;
        /**
         * Lower offset, zero or negative; counted in days for Day and in percent for Amount.
         */
        private final int mMin;
        /**
         * Upper offset, zero or positive, in the same unit as mMin.
         */
        private final int mMax;

        //--------------------------------------------------------------------------------------------------------------
        // constructor
        //--------------------------------------------------------------------------------------------------------------
        private Range(final String parameter, final String property, final boolean oneTable) throws ConfigurationException {
            // For example "AMOUNT,-5,5" yields name AMOUNT, min -5 and max 5.
            final String[] values = SysTool.getTokensTrimmed(property,",");
            assert(values != null && values.length > 0);

            mName = values[0];
            // In one-table mode both offsets are forced to zero and extra tokens are only logged,
            // so Day never spreads to other days.
            if (oneTable) {
                if (values.length > 1) {
                    log(LogLevel.DEBUG, "only the first token is used for parameter " + parameter);
                }
                mMin = mMax = 0;
            } else {
                if (values.length != 3) {
                    throw new ConfigurationException(String.format("invalid %1$s", parameter));
                }
                try {
                    mMin = Integer.parseInt(values[1]);
                } catch (NumberFormatException e) {
                    throw new ConfigurationException(String.format("%1$s has an invalid min value '%2$s'", parameter, values[1]));
                }
                // A positive min or a negative max would leave the base value outside its own
                // range, so both are rejected.
                if (mMin > 0) {
                    throw new ConfigurationException(String.format("%1$s has an invalid min value '%2$s'", parameter, values[1]));
                }
                try {
                    mMax = Integer.parseInt(values[2]);
                } catch (NumberFormatException e) {
                    throw new ConfigurationException(String.format("%1$s has an invalid max value '%2$s'", parameter, values[2]));
                }
                if (mMax < 0) {
                    throw new ConfigurationException(String.format("%1$s has an invalid max value '%2$s'", parameter, values[2]));
                }
            }
        }
    }

    /**
     * One database row that is a candidate for a CSV record, with the table it came from so
     * storeMatch can update it there.
     */
    private static class Match implements Comparable<Match> {
        //--------------------------------------------------------------------------------------------------------------
        // constants
        //--------------------------------------------------------------------------------------------------------------
        private static final int COL_KEY = 0;
        private static final int COL_DATE = 1;
        private static final int COL_COUNT = 2;
        private static final int COL_AMOUNT = 3;

        //--------------------------------------------------------------------------------------------------------------
        // fields
        //--------------------------------------------------------------------------------------------------------------
        private final String mKey;
        private final FormatedDateTime mDate;
        private final String mCount;
        private final double mAmount;
        private final String mTable;

        //--------------------------------------------------------------------------------------------------------------
        // constructor
        //--------------------------------------------------------------------------------------------------------------

        private Match(final Object[] values, final String table) throws FraudMatchException {
            try {
                // The three identity fields form the row's WHERE clause later, so a row lacking
                // any of them is refused; parse failures are also turned into FraudMatchException
                // so getMatches can log and skip the row.
                if (values[COL_KEY] == null || values[COL_DATE] == null || values[COL_COUNT] == null) {
                    throw new FraudMatchException("ID_KEY, ID_DATE or ID_COUNT is null");
                }
                mKey = values[COL_KEY].toString();
                // The date column may arrive as a Date or as text; both become a FormatedDateTime.
                mDate = (values[COL_DATE] instanceof Date ? new FormatedDateTime((Date) values[COL_DATE]) : new FormatedDateTime(values[COL_DATE].toString()));
                mCount = values[COL_COUNT].toString();
                // The amount is read through its text form as a double.
                mAmount = Double.parseDouble(values[COL_AMOUNT].toString());
                mTable = table;
            } catch (ParseException e) {
                throw new FraudMatchException(SysTool.getStackTrace(e));
            } catch (NumberFormatException e) {
                throw new FraudMatchException(e.getMessage());
            }
        }

        //--------------------------------------------------------------------------------------------------------------
        // implementation Comparable
        //--------------------------------------------------------------------------------------------------------------
        @Override
        public int compareTo(final Match m) {

            // Ordering and equality use only key, date and count, not amount or table, so
            // mMatchList treats rows with the same identity as one even when they come from
            // different tables.
            int compare = mKey.compareTo(m.mKey);
            if (compare == 0) {
                compare = mDate.compareTo(m.mDate);

                if (compare == 0) {
                    compare = mCount.compareTo(m.mCount);
                }
            }
            return compare;
        }

        @Override
        public boolean equals(final Object o) {
            return (o instanceof Match && compareTo((Match)o) == 0);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that compareTo uses, so matches that are equal hash
            // alike.
            return ((17*31+mKey.hashCode())*31+mDate.hashCode())*31+mCount.hashCode();
        }

        //--------------------------------------------------------------------------------------------------------------
        // public methods
        //--------------------------------------------------------------------------------------------------------------
        @Override
        public String toString() {
            return String.format("match: key='%1$s', date='%2$s', count='%3$s', amount='%4$s'",mKey,mDate,mCount,mAmount);
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    // FraudMatchException
    //---------------------------------------------------------------------------------------------------------------
    private static class FraudMatchException extends Exception {
        private FraudMatchException(String message) { super(message); }
    }

    /**
     * Ranks candidates for one CSV amount: the nearest amount first, ties broken by earlier date
     * and then by count compared as text.
     */
    private static class MatchComparator implements Comparator<Match> {

        //--------------------------------------------------------------------------------------------------------------
        // fields
        //--------------------------------------------------------------------------------------------------------------
        private final double mAmount;

        //--------------------------------------------------------------------------------------------------------------
        // constructor
        //--------------------------------------------------------------------------------------------------------------
        private MatchComparator(final double amount) {
            mAmount = amount;
        }

        @Override
        public int compare(final Match m1, final Match m2) {
            // Difference of the two absolute distances; for amount 100, rows at 98 and 101 give 2
            // - 1 = 1, so the row at 101 sorts first.
            double amountDifference = (Math.abs(m1.mAmount - mAmount) - Math.abs(m2.mAmount - mAmount));
            int compare;
            if (amountDifference != 0) {
                compare = amountDifference < 0 ? -1 : 1;
            } else {
                compare = m1.mDate.compareTo(m2.mDate);
                if (compare == 0) {
                    compare = m1.mCount.compareTo(m2.mCount);
                }
            }
            return compare;
        }

    }

    //------------------------------------------------------------------------------------------------------------------
    // fields
    //------------------------------------------------------------------------------------------------------------------
    private final DatabaseConfiguration mDatabaseCfg;

    private final File mArchiveDir;
    private final File mBadDir;
    private final File mOutgoingDir;
    private final Charset mCharset;
    private final boolean mOneTable;
    private final String mInfix;
    private final String mFraudFlag;
    /**
     * Value written into the fraud flag column; null exactly when mFraudFlag is null.
     */
    private final String mFraudFlagSet;
    private final String mFraudDateColumn;
    /**
     * DBFill database columns, checked against the CSV header each time a header is read.
     */
    private final String[] mFraudColumns;

    private final String mKey;

    private final Range mDay;
    private final Range mAmount;

    // amount format
    private final DecimalFormat mDecimalFormat;

    /**
     * Upper-cased column name to definition for every column a target table must have; handed to
     * alterTable.
     */
    private final Map<String,Column> mAllColumns;

    /**
     * CSV name to DB name and the reverse, built from VarsCSV and VarsDB.
     */
    private final Map<String,String> mCsvDbColumnsMap;
    private final Map<String,String> mDbCsvColumnsMap;

    // alter table record
    private final TreeSet<String> mUpdatedTables = new TreeSet<String>();

    // consume list
    private final TreeSet<Match> mMatchList = new TreeSet<Match>();

    // objects
    private AbstractDatabase mDatabase;

    // current file
    private String mCurrentFileName;
    /**
     * The fields from here to the statistics hold per-input state, set while one input is read and
     * reset in finish.
     */
    private File mOutgoingFile;
    private File mArchiveFile;
    private File mBadFile;
    /**
     * Writers for the three outputs of the current input; each stays null until the first record
     * of its kind arrives.
     */
    private CsvWriter mOutgoingWriter;
    private CsvWriter mArchiveWriter;
    private CsvWriter mBadWriter;

    /**
     * Raw header of the current input, written unchanged to the bad file.
     */
    private String[] mHeader;
    private List<String> mFilteredHeader;
    /**
     * Positions in the raw record of the columns in mFilteredHeader, in the same order.
     */
    private List<Integer> mFilteredHeaderIdx;

    /**
     * Indices into the filtered values, not into the raw record.
     */
    private int mKeyIdx;
    private int mDayIdx;
    private int mAmountIdx;

    /**
     * Single timestamp taken when the header is read; every match in the same input gets this
     * fraud date.
     */
    private FormatedDateTime mFraudDate;

    // statistics
    private int mMatchCount;
    private int mUnmatchCount;
    private int mBadCount;
    /**
     * Records seen in the current input, header included; zero means the next record is a header.
     */
    private int mCounter;

    //------------------------------------------------------------------------------------------------------------------
    // constructor
    //------------------------------------------------------------------------------------------------------------------
    public Record2FraudMatch(final Configuration cfg) throws ConfigurationException, InterruptedException {
        // Reads and validates every setting; the database instance itself is only created in
        // start.
        super(cfg);

        final String baseDir = cfg.getTrimmedValue(CFG_BASEDIR);
        final String archiveDir = cfg.getTrimmedValue(CFG_ARCHIVEDIR, baseDir == null ? null : baseDir + DEF_ARCHIVEDIR);
        final String badDir = cfg.getTrimmedValue(CFG_BADDIR, baseDir == null ? null : baseDir + DEF_BADDIR);
        final String outgoingDir = cfg.getTrimmedValue(CFG_OUTGOING_DIR, baseDir == null ? null : baseDir + DEF_OUTGOING_DIR);

        try {
            // Directory failures reported by SysTool become configuration errors.
            mArchiveDir = archiveDir == null ? null : SysTool.ensureDirectory(archiveDir);
            mBadDir = badDir == null ? null : SysTool.ensureDirectory(badDir);
            mOutgoingDir = outgoingDir == null ? null : SysTool.ensureDirectory(outgoingDir);
        } catch (FileManagementException e) {
            throw new ConfigurationException(e.getMessage());
        }

        final String charset = cfg.getTrimmedValue(CFG_CHARSET);
        try {
            // Without a Charset setting the platform default is used; an unknown or illegal name
            // is a configuration error.
            mCharset = charset == null ? Charset.defaultCharset() : Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid "+cfg.getParameter(CFG_CHARSET)+": "+charset);
        }

        mOneTable = cfg.getValue(CFG_ONE_TABLE,DEF_ONE_TABLE);
        mInfix = cfg.getTrimmedValue(CFG_INFIX,mOneTable ? DEF_INFIX_ONE_TABLE : DEF_INFIX_MULTI_TABLES);

        final String[] csvColumns = cfg.getTrimmedRequiredCsvValues(CFG_CSV_COLS);
        final String[] dbColumns = cfg.getTrimmedRequiredCsvValues(CFG_DB_COLS);
        // The two lists pair up by position, so they must have the same length.
        if (csvColumns.length != dbColumns.length) {
            throw new ConfigurationException("invalid "+CFG_CSV_COLS+" and "+CFG_DB_COLS+": do not match");
        }
        // The exact count with load factor 1.0 sizes both maps for all pairs; a repeated name
        // keeps its last pairing.
        mCsvDbColumnsMap = new HashMap<String, String>(csvColumns.length, 1.0f);
        mDbCsvColumnsMap = new HashMap<String, String>(csvColumns.length, 1.0f);
        for (int i=0; i<csvColumns.length; i++) {
            mCsvDbColumnsMap.put(csvColumns[i], dbColumns[i]);
            mDbCsvColumnsMap.put(dbColumns[i], csvColumns[i]);
        }

        // Key, Day and Amount name database columns, so each must appear among VarsDB.
        mKey = cfg.getTrimmedRequiredValue(CFG_KEY);
        if (!mDbCsvColumnsMap.containsKey(mKey)) {
            throw new ConfigurationException(String.format("%s is not defined in %s as DB column", CFG_KEY, CFG_DB_COLS));
        }

        mDay = new Range(CFG_DAY,cfg.getTrimmedRequiredValue(CFG_DAY), mOneTable);
        if (!mDbCsvColumnsMap.containsKey(mDay.mName)) {
            throw new ConfigurationException(String.format("%s is not defined in %s as DB column", CFG_DAY, CFG_DB_COLS));
        }
        // Amount always needs its min and max percent, even in one-table mode.
        mAmount = new Range(CFG_AMOUNT, cfg.getTrimmedRequiredValue(CFG_AMOUNT), false);
        if (!mDbCsvColumnsMap.containsKey(mAmount.mName)) {
            throw new ConfigurationException(String.format("%s is not defined in %s as DB column", CFG_AMOUNT, CFG_DB_COLS));
        }

        final String[] values = cfg.getTrimmedCsvValues(CFG_FRAUD_FLAG);
        // FraudFlag is optional, but when it is given it must hold exactly a column and a value.
        if (values.length == 0) {
            mFraudFlag = mFraudFlagSet = null;
        } else if (values.length == 2) {
            mFraudFlag = values[0];
            mFraudFlagSet = values[1];
        } else {
            throw new ConfigurationException(String.format("invalid %s", CFG_FRAUD_FLAG));
        }

        mFraudDateColumn = cfg.getTrimmedValue(CFG_FRAUD_DATE);
        mFraudColumns = cfg.getTrimmedCsvValues(CFG_FRAUD_COL);
        for (String fraudColumn : mFraudColumns) {
            if (!mDbCsvColumnsMap.containsKey(fraudColumn)) {
                throw new ConfigurationException(String.format("invalid %s: fraud column %s is not defined in %s as a DB column", CFG_FRAUD_COL, fraudColumn, CFG_DB_COLS));
            }
        }

        // Amounts are formatted with '.' and at most two decimals whatever the locale, so 95.0
        // prints as "95" and 17.5 as "17.5".
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        mDecimalFormat = new DecimalFormat("#.##", dfs);

        // Keys are upper-cased, so a configured column that differs from another only in case
        // replaces it.
        mAllColumns = new HashMap<String, Column>();
        for (Column col : CONST_COLUMNS) {
            mAllColumns.put(col.getName().toUpperCase(), col);
        }
        for (String dbColumn : mDbCsvColumnsMap.keySet()) {
            mAllColumns.put(dbColumn.toUpperCase(), new Column(dbColumn, ColumnType.VARCHAR_4000, false));
        }

        if (mFraudFlag != null) {
            mAllColumns.put(mFraudFlag.toUpperCase(), new Column(mFraudFlag, ColumnType.VARCHAR_4000, false));
        }
        if (mFraudDateColumn != null) {
            // The fraud date column is typed TIMESTAMP; every other added column is VARCHAR_4000.
            mAllColumns.put(mFraudDateColumn.toUpperCase(), new Column(mFraudDateColumn, ColumnType.TIMESTAMP, false));
        }

        final Configuration databaseSection;
        try {
            // The Database value names a database section that DatabaseFactory resolves; its
            // errors become configuration errors.
            databaseSection = DatabaseFactory.getDatabaseSection(cfg.getTrimmedRequiredValue(CFG_DATABASE));
        } catch (DatabaseException e) {
            throw new ConfigurationException("invalid "+cfg.getParameter(CFG_DATABASE)+": "+e.getMessage());
        }

        try {
            mDatabaseCfg = new DatabaseConfiguration(databaseSection);
        } catch (DatabaseException e) {
            throw new ConfigurationException(e.getMessage());
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // component methods
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void start() throws ComponentException, InterruptedException {
        // request needs mDatabase, so start must run before any record is handled.
        super.start();

        // initialize database
        try {
            mDatabase = DatabaseFactory.getInstance(mDatabaseCfg);
        } catch (DatabaseException e) {
            throw new ComponentException(e.getMessage());
        }
    }

    @Override
    public void handleProperty(Object property, Object value) throws ComponentException {
        super.handleProperty(property, value);

        // Only the name is kept; it is the base for the archive, outgoing and bad file names.
        if (property == ComponentProperties.fileProperty) {
            mCurrentFileName = ((File)value).getName();
        }
    }

    @Override
    public void request(final String[] record) throws ComponentException {

        try {
            final int length = record.length;

            // The first record of each input is the header; it fixes which columns are kept and
            // where key, day and amount sit.
            if (mCounter == 0) {
                // initialize filtered header
                mHeader = record;
                mFilteredHeader = new ArrayList<String>(mDbCsvColumnsMap.size());
                mFilteredHeaderIdx = new ArrayList<Integer>(mDbCsvColumnsMap.size());
                // Columns missing from VarsCSV are dropped; header [ID, X, AMT] with VarsCSV
                // ID,AMT gives filtered header [ID, AMT] and positions [0, 2].
                for (int j=0; j<length; j++) {
                    String column = mHeader[j];
                    if (mCsvDbColumnsMap.containsKey(column)) {
                        mFilteredHeader.add(column);
                        mFilteredHeaderIdx.add(j);
                    }
                }

                // Each configured DB column is mapped back to its CSV name and found in the
                // filtered header; -1 means the header lacks it.
                mKeyIdx = mFilteredHeader.indexOf(mDbCsvColumnsMap.get(mKey));
                mDayIdx = mFilteredHeader.indexOf(mDbCsvColumnsMap.get(mDay.mName));
                mAmountIdx = mFilteredHeader.indexOf(mDbCsvColumnsMap.get(mAmount.mName));

                if (mKeyIdx < 0) {
                    throw new ComponentException("cannot initialize CSV header: do not contain "+mKey);
                }
                if (mDayIdx < 0) {
                    throw new ComponentException("cannot initialize CSV header: do not contain "+mDay.mName);
                }
                if (mAmountIdx < 0) {
                    throw new ComponentException("cannot initialize CSV header: do not contain "+mAmount.mName);
                }
                // A missing DBFill column fails the whole input, not just single records.
                for (String column : mFraudColumns) {
                    if (!mFilteredHeader.contains(mDbCsvColumnsMap.get(column))) {
                        throw new ComponentException("cannot initialize CSV header: do not contain "+column);
                    }
                }

                // Taken here so all matches of this input share one fraud timestamp.
                mFraudDate = new FormatedDateTime();
            } else {
                // analyze record
                try {
                    if (length != mHeader.length) {
                        throw new FraudMatchException("invalid number of elements at line "+(mCounter+1)+": "+ Arrays.toString(record));
                    }

                    // Keeps only the filtered columns, in header order.
                    String[] csvValues = new String[mFilteredHeader.size()];
                    int j=0;
                    for (int i : mFilteredHeaderIdx) {
                        csvValues[j++] = record[i];
                    }

                    if (isDebugEnabled()) {
                        log(LogLevel.DEBUG, "csv fraud record at line " + (mCounter + 1) + ": " + Arrays.toString(csvValues));
                    }

                    final String key = csvValues[mKeyIdx];

                    final FormatedDate day;
                    try {
                        // The day must parse as a FormatedDate and the amount as a double,
                        // otherwise the whole raw record counts as bad.
                        day = new FormatedDate(csvValues[mDayIdx]);
                    } catch (ParseException e) {
                        throw new FraudMatchException("invalid date value '"+csvValues[mDayIdx]+"'");
                    }

                    final double amount;
                    try {
                        amount = Double.parseDouble(csvValues[mAmountIdx]);
                    } catch (NumberFormatException e) {
                        throw new FraudMatchException("invalid amount value '" + csvValues[mAmountIdx] + "'");
                    }

                    // A failed lookup makes the record bad, while an interrupt aborts the request.
                    Match match;
                    try {
                        // query data
                        match = queryData(key, day, amount);
                    } catch (SQLException e) {
                        throw new FraudMatchException(SysTool.getStackTraceMessages(e));
                    } catch (DatabaseException e) {
                        throw new FraudMatchException(e.getMessage());
                    } catch (InterruptedException e) {
                        throw new InterruptedComponentException();
                    }

                    if (match != null) {
                        // The row is claimed before the update so later CSV records cannot pick it
                        // again.
                        mMatchList.add(match);
                        // store fraud flag
                        try {
                            // A failed update is only logged: the record still counts as matched
                            // and is archived.
                            storeMatch(match, mFilteredHeader,csvValues,mKeyIdx,mDayIdx,mAmountIdx,mFraudDate);
                        } catch (SQLException e) {
                            log(LogLevel.ERROR, SysTool.getStackTraceMessages(e));
                        } catch (DatabaseException e) {
                            log(LogLevel.ERROR, e.getMessage());
                        } catch (InterruptedException e) {
                            throw new InterruptedComponentException();
                        }

                        // archive match
                        if (mArchiveWriter == null && mArchiveDir != null && mCurrentFileName != null) {
                            // The archive is always zipped: .zip is appended when the input name
                            // lacks it, and the file opens with the filtered header.
                            mArchiveFile = SysTool.getNextFreeFile(new File(mArchiveDir, mCurrentFileName.endsWith(ZIP_EXT) ? mCurrentFileName : mCurrentFileName+ZIP_EXT));
                            mArchiveWriter = new CsvWriter(new OutputStreamWriter(createOutputStream(mArchiveFile), mCharset), SEP_CHAR, QUOTE_CHAR, false);
                            mArchiveWriter.writeLine(mFilteredHeader.toArray(STRING_ARRAY));
                        }
                        // A writer is opened only when both its directory and the current file
                        // name are known; without one the record is just counted.
                        if (mArchiveWriter != null) {
                            mArchiveWriter.writeLine(csvValues);
                            if (isDebugEnabled()) {
                                log(LogLevel.DEBUG, "entry sent to " + mArchiveFile.toString());
                            }
                        }
                        mMatchCount++;
                    } else {
                        // send unmatched record to outgoing directory
                        if (mOutgoingWriter == null && mOutgoingDir != null && mCurrentFileName != null) {
                            // Unmatched records keep the input name, so they are zipped only when
                            // the input name ends in .zip.
                            mOutgoingFile = SysTool.getNextFreeFile(new File(mOutgoingDir, mCurrentFileName));
                            mOutgoingWriter = new CsvWriter(new OutputStreamWriter(createOutputStream(mOutgoingFile), mCharset), SEP_CHAR, QUOTE_CHAR, false);
                            mOutgoingWriter.writeLine(mFilteredHeader.toArray(STRING_ARRAY));
                        }
                        if (mOutgoingWriter != null) {
                            mOutgoingWriter.writeLine(csvValues);
                            if (isDebugEnabled()) {
                                log(LogLevel.DEBUG, "entry sent to " + mOutgoingFile.toString());
                            }
                        }
                        mUnmatchCount++;
                    }
                } catch (FraudMatchException e) {
                    // Bad records are written as the full original record under the original
                    // header, not the filtered columns.
                    log(LogLevel.ERROR,String.format("error at line %,d: %s",(mCounter+1),e.getMessage()));

                    if (mBadWriter == null && mBadDir != null && mCurrentFileName != null) {
                        mBadFile = SysTool.getNextFreeFile(new File(mBadDir, mCurrentFileName));
                        mBadWriter = new CsvWriter(new OutputStreamWriter(createOutputStream(mBadFile), mCharset), SEP_CHAR, QUOTE_CHAR, false);
                        mBadWriter.writeLine(mHeader);
                    }
                    if (mBadWriter != null) {
                        mBadWriter.writeLine(record);
                        if (isDebugEnabled()) {
                            log(LogLevel.DEBUG, "entry sent to " + mBadFile.toString());
                        }
                    }
                    mBadCount++;
                }
            }

            // increase counter
            mCounter++;
        } catch (IOException e) {
            // Only failures to create or write an output file leave request as a
            // ComponentException.
            throw new ComponentException("cannot create file: "+e.getMessage());
        }
    }

    @Override
    public void finish() throws ComponentException {
        try {
            super.finish();

            // Logs the record total, header excluded, followed by the matched, unmatched and bad
            // counts.
            log(LogCode.SRV_1111, mMatchCount+mUnmatchCount+mBadCount, mMatchCount, mUnmatchCount, mBadCount);

            // A file is named in the log only when it was opened and received records.
            if (mMatchCount > 0 && mArchiveFile != null) {
                log(LogLevel.INFO, String.format("%,d entries sent to '%s'",mMatchCount, mArchiveFile));
            }
            if (mUnmatchCount > 0 && mOutgoingFile != null) {
                log(LogLevel.INFO, String.format("%,d entries sent to '%s'",mUnmatchCount, mOutgoingFile));
            }
            if (mBadCount > 0 && mBadFile != null) {
                log(LogLevel.INFO, String.format("%,d entries sent to '%s'",mBadCount, mBadFile));
            }

            // Each writer is closed in its own try, so one failure does not leave the others open.
            try {
                if (mOutgoingWriter != null) {
                    mOutgoingWriter.close();
                }
            } catch (IOException e) {
                log(LogLevel.ERROR, SysTool.getStackTrace(e));
            }

            try {
                if (mArchiveWriter != null) {
                    mArchiveWriter.close();
                }
            } catch (IOException e) {
                log(LogLevel.ERROR, SysTool.getStackTrace(e));
            }

            try {
                if (mBadWriter != null) {
                    mBadWriter.close();
                }
            } catch (IOException e) {
                log(LogLevel.ERROR, SysTool.getStackTrace(e));
            }
        } finally {
            // release resources
            mCurrentFileName = null;
            // Per-file state is cleared even if finish fails, so the next input starts with a
            // header again; mMatchList and mUpdatedTables are not cleared and carry over to later
            // inputs.
            mOutgoingFile = null;
            mArchiveFile = null;
            mBadFile = null;
            mOutgoingWriter = null;
            mArchiveWriter = null;
            mBadWriter = null;

            mHeader = null;
            mFilteredHeader = null;
            mFilteredHeaderIdx = null;
            mKeyIdx = 0;
            mDayIdx = 0;
            mAmountIdx = 0;

            mFraudDate = null;

            mMatchCount =0;
            mUnmatchCount = 0;
            mBadCount = 0;
            mCounter = 0;
        }

    }

    @Override
    public void terminate()  {
        try {
            super.terminate();
        } finally {
            // The database is terminated even when the superclass termination throws.
            if (mDatabase != null) {
                mDatabase.terminate();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // private methods
    //------------------------------------------------------------------------------------------------------------------
    private Match queryData(final String key, final FormatedDate day, final double amount) throws SQLException, DatabaseException, InterruptedException {
        // The amount band comes from the Amount percents; amount 100 with min -5 and max 5 gives
        // "95" and "105".
        final String minAmount = getMinAmount(amount,mAmount.mMin);
        final String maxAmount = getMaxAmount(amount,mAmount.mMax);

        // get sorted list of matches for same date
        final List<Match> sameDayMatches = sortMatches(getMatches(key,day,minAmount,maxAmount),amount);
        // get best match not sent to database yet
        Match match = getBestMatch(sameDayMatches);

        // drop through to next tables
        if (match == null && !mOneTable && (mDay.mMin < 0 || mDay.mMax > 0)) {
            // Runs only when nothing on the same day is free, in multi-table mode, and with a
            // non-zero Day offset; offsets -2 and 1 search day-2, day-1 and day+1.
            final List<Match> matches = new ArrayList<Match>();
            final Calendar cal = new GregorianCalendar();
            // Candidates from all other days are pooled and ranked together, so closeness in
            // amount outweighs closeness in date.
            for (int i=mDay.mMin; i <= mDay.mMax; i++) {
                if (i != 0) {
                    cal.setTime(day);
                    // Each offset is added to the CSV day as calendar days.
                    cal.add(Calendar.DATE, i);
                    matches.addAll(getMatches(key, new FormatedDate(cal.getTime()), minAmount, maxAmount));
                }
            }
            // get sorted list of dropped through matches
            match = getBestMatch(sortMatches(matches,amount));
        }
        return match;
    }

    /**
     * Applies the percent and floors to cents: 19.99 with -10 gives about 17.991, floored to
     * 17.99.
     */
    private String getMinAmount(final double amount, final int percent) {
        final double minAmount = Math.floor((percent == 0 ? amount : amount*(1+percent/100.0))*100)/100;
        // DecimalFormat is not thread-safe, so each use of it is synchronized.
        synchronized (mDecimalFormat) {
            return mDecimalFormat.format(minAmount);
        }
    }

    private String getMaxAmount(final double amount, final int percent) {
        // Applies the percent and ceils to cents: 19.99 with 10 gives about 21.989, raised to
        // 21.99.
        final double maxAmount = Math.ceil((percent == 0 ? amount : amount*(1+percent/100.0))*100)/100;
        synchronized (mDecimalFormat) {
            return mDecimalFormat.format(maxAmount);
        }
    }

    /**
     * Returns every row of the day's table with this key and an amount inside the band (unflagged
     * only, when a flag column is set); rows that cannot become a Match are left out.
     */
    private List<Match> getMatches(final String key, final FormatedDate date, final String minAmount, final String maxAmount) throws SQLException, DatabaseException, InterruptedException {
        // get table name
        final String table = DatabaseUtils.getTableName(date, mInfix, mOneTable);

        //update table
        updateTable(table);

        // The table is first brought up to the configured column set, so the SELECT here and the
        // later UPDATE can rely on those columns.
        final String sqlStmt = getSelectStmt(table);

        // One column name per placeholder, in placeholder order: the key, then the lower and the
        // upper amount.
        final String[] columns = new String[] {"ID_KEY",mAmount.mName,mAmount.mName};
        final Object[] values = new Object[] {key,minAmount,maxAmount};

        if (isDebugEnabled()) {
            log(LogLevel.DEBUG, String.format("%s: %s", sqlStmt, Arrays.toString(values)));
            log(LogLevel.DEBUG, String.format("table: %s; key = %s; minAmount = %s; maxAmount = %s", table, key, minAmount, maxAmount));
        }

        final List<Match> matchList = new ArrayList<Match>();
        QueryResult queryResult = mDatabase.executeQuery(sqlStmt, columns, values, false);

        if (queryResult.getRowCount() > 0) {
            log(LogLevel.DEBUG,String.format("corresponding database records found in %s: %,d", table, queryResult.getRowCount()));
            for (Object[] resultRow : queryResult) {
                // A row lacking identity fields is logged and skipped instead of failing the CSV
                // record.
                try {
                    matchList.add(new Match(resultRow, table));
                } catch (FraudMatchException e) {
                    log(LogLevel.ERROR,String.format("cannot create match from database record %s: %s", Arrays.toString(resultRow),e.getMessage()));
                }
            }
        } else {
            log(LogLevel.DEBUG,("no corresponding database record found in " + table));
        }

        return matchList;
    }

    /**
     * alterTable runs at most once per table name for the component's lifetime, since the set is
     * never cleared.
     */
    private void updateTable(final String table) throws SQLException, DatabaseException, InterruptedException {
        if (!mUpdatedTables.contains(table)) {
            // alter table
            mDatabase.alterTable(table, mAllColumns.values());

            mUpdatedTables.add(table);
        }
    }

    /**
     * The SELECT filters by key, optional flag and amount only; the day enters solely through the
     * table name. BETWEEN includes both band limits.
     */
    private String getSelectStmt(final String table) {
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ID_KEY, ID_DATE, ID_COUNT");
        builder.append(", ").append(mAmount.mName);
        builder.append(" FROM ").append(table);
        builder.append(" WHERE ID_KEY = ?");
        // With a fraud flag set, rows already flagged are excluded.
        if (mFraudFlag != null) {
            builder.append(" AND ").append(mFraudFlag).append(" is null");
        }
        builder.append(" AND ").append(mAmount.mName).append(" BETWEEN ? AND ?");
        return builder.toString();
    }

    /**
     * Sorts the list in place with MatchComparator and returns the same list.
     */
    private List<Match> sortMatches(final List<Match> matchList, final double amount) {
        // sort list
        if (!matchList.isEmpty()) {
            Collections.sort(matchList, new MatchComparator(amount));
        }

        if (isDebugEnabled()) {
            log(LogLevel.DEBUG,("sorted list of matches:"));
            for (Match match : matchList) {
                log(LogLevel.DEBUG, match.toString());
            }
        }

        return matchList;
    }

    /**
     * Takes the first candidate in ranked order that is not already claimed; returns null when all
     * are claimed or the list is empty.
     */
    private Match getBestMatch(final List<Match> matchList) {
        Match match = null;
        for (Match m : matchList) {
            if (!mMatchList.contains(m)) {
                if (isDebugEnabled()) {
                    log(LogLevel.DEBUG, "best match: " + m.toString());
                }
                match = m;
                break;
            } else if (isDebugEnabled()) {
                log(LogLevel.DEBUG, "database record matched by another csv fraud record: " + m);
            }
        }
        if (match == null && isDebugEnabled()) {
            log(LogLevel.DEBUG, ("no match found"));
        }
        return match;
    }

    /**
     * Builds and runs an UPDATE on the match's table and returns the affected row count, or 0
     * without touching the database when there is nothing to set.
     */
    private int storeMatch(final Match match, final List<String> headerRow, final String[] record, final int keyIdx, final int dayIdx, final int amountIdx, final FormatedDateTime fraudDate) throws SQLException, DatabaseException, InterruptedException {
        assert(match != null);
        assert(headerRow.size() == record.length);

        // fast return: no fraud flag, no fraud date and only key, day and amount columns
        if (mFraudFlag == null && mFraudDateColumn == null && headerRow.size() == 3) {
            // Reached when no flag or date is configured and the filtered header has only three
            // columns, taken to be key, day and amount.
            return 0;
        }

        final List<String> columns = new ArrayList<String>();
        final List<Object> values = new ArrayList<Object>();

        // add fraud flag
        if (mFraudFlag != null) {
            assert(mFraudFlagSet != null);

            columns.add(mFraudFlag);
            values.add(mFraudFlagSet);
        }


        // add fraud date
        if (mFraudDateColumn != null) {
            columns.add(mFraudDateColumn);
            values.add(fraudDate);
        }

        // add values
        for (int i=0; i < record.length; i++) {
            // Key, day and amount stay out of SET because they served to find the row; every other
            // column is written under its DB name.
            if (i != keyIdx && i != dayIdx && i != amountIdx) {
                columns.add(mCsvDbColumnsMap.get(headerRow.get(i)));
                values.add(record[i]);
            }
        }

        assert(values.size() == columns.size());

        // compose statement
        final StringBuilder builder = new StringBuilder(4096);
        // For example: UPDATE T SET FLAG = ?, FDATE = ?, NOTE = ? WHERE ID_KEY = ? AND ID_DATE = ?
        // AND ID_COUNT = ?.
        builder.append("UPDATE ").append(match.mTable).append(" SET ");
        for (int i=0; i < columns.size(); i++){
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(columns.get(i)).append(" = ?");
        }
        builder.append(" WHERE ").append("ID_KEY").append(" = ? AND ").append("ID_DATE").append(" ");
        builder.append(" = ? AND ").append("ID_COUNT").append(" = ?");

        // prepare data
        columns.add("ID_KEY");
        columns.add("ID_DATE");
        columns.add("ID_COUNT");

        // The WHERE parameters follow the SET ones, matching the placeholder order, and use the
        // date as read from the database.
        values.add(match.mKey);
        values.add(match.mDate);
        values.add(match.mCount);

        // execute update
        final Object[] params = values.toArray(new Object[0]);
        final String sqlStmt = builder.toString();

        if (isDebugEnabled()) {
            log(LogLevel.DEBUG,String.format("%s: %s",sqlStmt,Arrays.toString(params)));
        }

        // Column names travel with the parameters, one per placeholder, in the same order.
        int rows = mDatabase.executeUpdate(sqlStmt,columns.toArray(STRING_ARRAY),params);

        if (isDebugEnabled()) {
            log(LogLevel.DEBUG,String.format("%,d database entries updated",rows));
        }

        return rows;
    }

    /**
     * Opens the file for writing; a .zip name gets a ZipOutputStream holding one entry named
     * without the extension, so a.csv.zip holds a.csv.
     */
    private OutputStream createOutputStream(File file) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            final String fileName = file.getName();
            if (fileName.endsWith(ZIP_EXT)) {
                output = new ZipOutputStream(output);
                ((ZipOutputStream)output).putNextEntry(new ZipEntry(fileName.substring(0, fileName.length() - ZIP_EXT_LEN)));
            }
        } catch (IOException e) {
            // If the zip entry cannot be started, the file stream is closed before the exception
            // is rethrown.
            output.close();
            throw e;
        }

        return output;
    }
}
