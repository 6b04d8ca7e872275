/*
 * Reads the settings for CSV output files from a Configuration once, in the constructor, and
 * exposes them through getters; any bad value stops construction with a ConfigurationException.
 * parseMask turns the file-name mask into a String.format pattern and marks the date fields it
 * uses in mMaskDateVars. From those marks the constructor derives the rolling time unit, then
 * test-formats one name. Later, getFileName and getNewDateTime build names from that pattern for a
 * project, revision and date. The constructor also creates the cur, arc and del directories under
 * the base directory.
 */
package com.brirodor.server.provider.csvwriter;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.MemorySize;
import com.elsatra.common.SysTool;
import com.brirodor.server.provider.Provider;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

public class CSVWriterProvider implements Provider {
	
	/**
	 * valueOf matches these names case-sensitively, so RollingMode must be spelled exactly. Date
	 * and Composite derive a rolling time unit from the mask, and Size and Composite read
	 * MaximumFileSize.
	 */
	public static enum RollingMode {
		Size, Date, Composite
	}

	public static enum RollingTimeUnit {
		YEARS, MONTHS, DAYS, HOURS, MINUTES, SECONDS, MILLISECONDS
	}

	/**
	 * Each PrefixValues entry must be exactly one of these constant names, one per prefix header
	 * column.
	 */
	public static enum PrefixValue {
		P, L, R, D
	}
	
	private static final String KEY_AUTO_ZIP = "AutoZip";
	private static final String KEY_INCL_COM = "InclComment";
	private static final String KEY_BASE_DIR = "BaseDir";
	private static final String KEY_SEP_CHAR = "SepChar";
	private static final String KEY_STR_DELIM = "StringDelim";
	private static final String KEY_FILE_MASK = "FileMask";
	private static final String KEY_BUF_SIZE = "BufferSize";
	private static final String KEY_BUF_RES = "BufferReserve";
	private static final String KEY_PRE_HEADER = "PrefixHeader";
	private static final String KEY_PRE_VALUES = "PrefixValues";
	private static final String KEY_ROLLING_MODE = "RollingMode";
	private static final String KEY_MAXIMUM_FILE_SIZE = "MaximumFileSize";
	private static final String KEY_CHARSET = "Charset";
	
	private static final boolean DEF_AUTO_ZIP = false;
	private static final boolean DEF_INCL_COM = false;
	private static final String DEF_BASE_DIR = "csv";
	private static final char DEF_SEP_CHAR = ',';
	private static final char DEF_STR_DELIM = '"';
	/**
	 * parseMask turns this into "%1$s_%2$s_%3$tY-%3$tm-%3$td.csv" and marks year, month and day,
	 * so the finest marked field is day and the rolling unit is DAYS.
	 */
	private static final String DEF_FILE_MASK = "%o0_%o1_%Y-%M-%D.csv";
	/**
	 * 4 << 20 is 4,194,304 and 4 << 10 is 4,096.
	 */
	private static final int DEF_BUF_SIZE = 4 << 20;
	private static final int DEF_BUF_RES = 4 << 10;
	private static final String[] DEF_PRE_HEADER = { "<Project>", "<Revision>", "<DID>" };
	private static final String[] DEF_PRE_VALUES = { "P", "R", "D" };
	private static final String DEF_ROLLING_MODE = RollingMode.Date.toString();
	private static final String DEF_MAXIMUM_FILE_SIZE = "4GB";
	private static final String DEF_CHARSET = Charset.defaultCharset().toString();

	/**
	 * Upper bound for MaximumFileSize: a configured size may not exceed the default.
	 */
	private static final long MAX_MAXIMUM_FILE_SIZE = MemorySize.toBytes(DEF_MAXIMUM_FILE_SIZE);

	private static final int MASK_DATE_VARS_SIZE = 7;

	/**
	 * Indexes into mMaskDateVars, ordered from coarsest to finest; the rolling-unit scan in the
	 * constructor depends on this order.
	 */
	private static final int IDX_YEAR = 0;
	private static final int IDX_MONTH = 1;
	private static final int IDX_DAY = 2;
	private static final int IDX_HOUR = 3;
	private static final int IDX_MINUTE = 4;
	private static final int IDX_SECOND = 5;
	private static final int IDX_MILLISECOND = 6;

	/**
	 * Entry i is the time unit of date field i, so the index found by the constructor's scan maps
	 * straight to a unit.
	 */
	private static final RollingTimeUnit[] ROLLING_TIME_UNITS = { RollingTimeUnit.YEARS, RollingTimeUnit.MONTHS,
			RollingTimeUnit.DAYS, RollingTimeUnit.HOURS, RollingTimeUnit.MINUTES, RollingTimeUnit.SECONDS,
			RollingTimeUnit.MILLISECONDS };

	static {
		// Checked only when assertions are enabled; it keeps the unit list, the enum and the
		// date-field count the same length.
		assert ROLLING_TIME_UNITS.length == MASK_DATE_VARS_SIZE && RollingTimeUnit.values().length == MASK_DATE_VARS_SIZE;
	}
	
	private final boolean mAutoZip;
	private final boolean mComment;
	private final File mCurDir;
	private final char mSepChar;
	private final char mStrDelim;
	private final String mFileMask;
	/**
	 * One entry per date field: -1 if the mask contains that field, 0 otherwise. getNewDateTime
	 * passes these values to SysTool.setDate and setTime.
	 */
	private final int[] mMaskDateVars;
	/**
	 * Null in Size mode, or when the mask has no date field.
	 */
	private final RollingTimeUnit mRollingTimeUnit;
	private final int mBufferSize;
	private final int mBufferReserve;
	private final String[] mPrefixHeader;
	private final PrefixValue[] mPrefixValues;
	private final RollingMode mRollingMode;
	/**
	 * Stays 0 in Date mode, where no size limit is read.
	 */
	private final long mMaximumFileSize;
	private final Charset mCharset;
	
	public CSVWriterProvider(Configuration configuration) throws ConfigurationException {
		// getting parameters
		mAutoZip = configuration.getValue(KEY_AUTO_ZIP, DEF_AUTO_ZIP);
		mComment = configuration.getValue(KEY_INCL_COM, DEF_INCL_COM);
		mSepChar = configuration.getValue(KEY_SEP_CHAR, DEF_SEP_CHAR);
		mStrDelim = configuration.getValue(KEY_STR_DELIM, DEF_STR_DELIM);
		String text = configuration.getTrimmedValue(KEY_ROLLING_MODE, DEF_ROLLING_MODE);
		try {
			mRollingMode = RollingMode.valueOf(text);
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException(String.format(
					"Unknown value '%s' in %s (known values: %s).",
					text, KEY_ROLLING_MODE, Arrays.toString(RollingMode.values())));
		}

		// calculate parameters for naming files
		mMaskDateVars = new int[MASK_DATE_VARS_SIZE];
		String mask = configuration.getTrimmedValue(KEY_FILE_MASK, DEF_FILE_MASK);
		try {
			// Validation has two stages. parseMask rejects unknown escapes and a trailing %, and
			// the test call lets String.format reject the built pattern; both throw
			// IllegalArgumentException (IllegalFormatException extends it). The test call needs
			// mRollingMode and mMaskDateVars to be set already, which is why it comes here.
			mFileMask = parseMask(mask, mMaskDateVars);
			getFileName("project", "revision", new Date());
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_FILE_MASK) + ": " + mask);
		}

		switch (mRollingMode) {
		case Date:
		case Composite:
			// Scans from the finest field back to the first marked one. A mask "%Y-%M-%D_%h" stops
			// at index 3, giving HOURS. A mask with no date field ends at -1, giving null.
			int index = MASK_DATE_VARS_SIZE;
			while (--index >= 0)
				if (mMaskDateVars[index] != 0)
					break;
			mRollingTimeUnit = index >= 0 ? ROLLING_TIME_UNITS[index] : null;
			break;
		default:
			mRollingTimeUnit = null;
			break;
		}

		switch (mRollingMode) {
		case Composite:
		case Size:
			String size = configuration.getTrimmedValue(KEY_MAXIMUM_FILE_SIZE, DEF_MAXIMUM_FILE_SIZE);
			try {
				mMaximumFileSize = MemorySize.toBytes(size);
				// The value must be positive and at most 4GB. These ConfigurationExceptions are
				// not IllegalArgumentExceptions, so they pass through the catch unchanged.
				if (mMaximumFileSize <= 0)
					throw new ConfigurationException("invalid " + configuration.getParameter(KEY_MAXIMUM_FILE_SIZE) + ": " + size);
				if (mMaximumFileSize > MAX_MAXIMUM_FILE_SIZE)
					throw new ConfigurationException("invalid " + configuration.getParameter(KEY_MAXIMUM_FILE_SIZE) + ": " + size + " > " + DEF_MAXIMUM_FILE_SIZE);
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException("invalid " + configuration.getParameter(KEY_MAXIMUM_FILE_SIZE) + ": " + size);
			}
			break;
		default:
			mMaximumFileSize = 0;
			break;
		}

		// Size and reserve are each checked only for being positive; no relation between them is
		// enforced.
		mBufferSize = configuration.getValue(KEY_BUF_SIZE, DEF_BUF_SIZE);
		if (mBufferSize <= 0)
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_BUF_SIZE) + ": " + mBufferSize);

		mBufferReserve = configuration.getValue(KEY_BUF_RES, DEF_BUF_RES);
		if (mBufferReserve <= 0)
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_BUF_RES) + ": " + mBufferReserve);

		text = configuration.getTrimmedValue(KEY_CHARSET, DEF_CHARSET);
		try {
			mCharset = Charset.forName(text);
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_CHARSET) + ": unknown charset '" + text + "'");
		}
		
		// parse headers
		String[] headers = configuration.getTrimmedCsvValues(KEY_PRE_HEADER, mSepChar, null);
		mPrefixHeader = headers.length > 0 ? headers : DEF_PRE_HEADER;

		// parse values
		String[] texts = configuration.getTrimmedCsvValues(KEY_PRE_VALUES, mSepChar, null);
		// Headers and values fall back to their defaults separately. For example, configuring only
		// two PrefixHeader names fails the length check against the three default values.
		if (texts.length == 0)
			texts = DEF_PRE_VALUES;
		if (mPrefixHeader.length != texts.length)
			throw new ConfigurationException(KEY_PRE_HEADER + " and " + KEY_PRE_VALUES + " must have the same length");

		mPrefixValues = new PrefixValue[texts.length];
		for (int i = 0; i < texts.length; i++) {
			try {
				mPrefixValues[i] = PrefixValue.valueOf(texts[i]);
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException("invalid value '" + texts[i] + " in " + KEY_PRE_VALUES);
			}
		}

		// calculate directories
		try {
			// Only cur is kept as a field; arc and del are only made sure to exist.
			File baseDir = SysTool.ensureDirectory(configuration.getTrimmedValue(KEY_BASE_DIR, DEF_BASE_DIR));
			mCurDir = SysTool.ensureDirectory(new File(baseDir, "cur").getPath());
			SysTool.ensureDirectory(new File(baseDir, "arc").getPath());
			SysTool.ensureDirectory(new File(baseDir, "del").getPath());
		} catch (FileManagementException e) {
			throw new ConfigurationException(e.getMessage());
		}
	}

	@Override
	public void terminate() {
		// nothing to do
	}

	/**
	 * Only the project passes through convertToValidFilename; the revision is inserted unchanged,
	 * and the date goes through getNewDateTime first.
	 */
	public String getFileName(String project, String revision, Date date) {
		return String.format(mFileMask, SysTool.convertToValidFilename(project), revision, getNewDateTime(date));
	}

	/**
	 * In Date and Composite mode it passes the mask marks (-1 for used fields, 0 otherwise) to
	 * SysTool.setDate in day, month, year order, then to setTime from hour to millisecond. In Size
	 * mode it passes zero for every time field.
	 */
	public Date getNewDateTime(Date date) {
		switch (mRollingMode) {
		case Date:
		case Composite:
			date = SysTool.setDate(date, mMaskDateVars[IDX_DAY], mMaskDateVars[IDX_MONTH], mMaskDateVars[IDX_YEAR]);
			return SysTool.setTime(date, mMaskDateVars[IDX_HOUR], mMaskDateVars[IDX_MINUTE], mMaskDateVars[IDX_SECOND], mMaskDateVars[IDX_MILLISECOND]);
		default:
			return SysTool.setTime(date, 0, 0, 0, 0);
		}
	}
	
	public boolean isAutoZip() {
		return mAutoZip;
	}

	public boolean hasComment() {
		return mComment;
	}

	public File getCurDir() {
		return mCurDir;
	}
	
	public char getSepChar() {
		return mSepChar;
	}
	
	public char getStrDelim() {
		return mStrDelim;
	}
	
	public int getBufferSize() {
		return mBufferSize;
	}
	
	public int getBufferReserve() {
		return mBufferReserve;
	}
	
	public String[] getPrefixHeader() {
		return mPrefixHeader;
	}
	
	public PrefixValue[] getPrefixValues() {
		return mPrefixValues;
	}

	public RollingTimeUnit getRollingTimeUnit() {
		return mRollingTimeUnit;
	}

	public long getMaximumFileSize() {
		return mMaximumFileSize;
	}

	public Charset getCharset() {
		return mCharset;
	}

	// converts the file mask into a format string and marks each date field used in the mask with -1
	private String parseMask(final String mask, int[] dateVars) throws IllegalArgumentException {
		char[] chars = mask.toCharArray();
		int length = chars.length;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			char ch = chars[i];
			if (ch != '%') {
				builder.append(ch);
				continue;
			}
			// A % as the last character has no escape letter and is rejected.
			if (++i == length)
				throw new IllegalArgumentException();
			// Supported escapes: %% gives a literal percent; %o0 gives argument 1 (project) and
			// %o1 argument 2 (revision); Y, M, D, h, m, s and x give date fields of argument 3.
			// Any other letter throws.
			switch (chars[i]) {
			case '%':
				// Doubled so that String.format prints a single percent sign.
				builder.append("%%");
				break;
			case 'o':
				if (++i == length)
					throw new IllegalArgumentException();
				switch (chars[i]) {
				case '0':
					builder.append("%1$s");
					break;
				case '1':
					builder.append("%2$s");
					break;
				default:
					throw new IllegalArgumentException();
				}
				break;
			case 'Y':
				builder.append("%3$tY");
				dateVars[IDX_YEAR] = -1;
				break;
			case 'M':
				builder.append("%3$tm");
				dateVars[IDX_MONTH] = -1;
				break;
			case 'D':
				builder.append("%3$td");
				dateVars[IDX_DAY] = -1;
				break;
			case 'h':
				builder.append("%3$tH");
				dateVars[IDX_HOUR] = -1;
				break;
			case 'm':
				builder.append("%3$tM");
				dateVars[IDX_MINUTE] = -1;
				break;
			case 's':
				builder.append("%3$tS");
				dateVars[IDX_SECOND] = -1;
				break;
			case 'x':
				builder.append("%3$tL");
				dateVars[IDX_MILLISECOND] = -1;
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		return builder.toString();
	}
}
