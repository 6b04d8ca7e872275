package com.brirodor.server.plugin.string;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.FormatedTime;
import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.runtime.VariableBool;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * convert transaction attributes to string representation, including double and dates
 */
public class ToStringPlugin extends AbstractPlugin<Void> {
    /**
     * Config key for the comma-separated list of variables to convert. It is only read when the
     * constructor receives no variables.
     */
    public static final String CFG_VARIABLES = "Variables";

    private static final String CFG_BOOLEAN_FORMAT = "BooleanFormat";
    private static final String CFG_DATE_FORMAT = "DateFormat";
    private static final String CFG_DATETIME_FORMAT = "DateTimeFormat";
    private static final String CFG_TIME_FORMAT = "TimeFormat";
    private static final String CFG_DOUBLE_FORMAT = "DoubleFormat";
    private static final String CFG_LOCALE = "Locale";
    private static final String CFG_TIMEZONE_VARIABLES = "TimezoneVariables";

    private static final String[] DEF_BOOLEAN_FORMAT = new String[] { "1", "0" };
    private static final String DEF_DATE_FORMAT = "yyyy-MM-dd";
    private static final String DEF_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DEF_TIME_FORMAT = "HH:mm:ss";
    private static final String DEF_DOUBLE_FORMAT = null; // Double#toString()
    private static final String[] NO_VARIABLE = new String[0];

    private final String[] mVariables;

    private final String[] mTzVariables;
    private final int mTzVariableCount;

    private final Locale mLocale;
    private final String[] mBooleanFormat;
    private DateTimeFormatter mDateFormat;
    private DateTimeFormatter mDateTimeFormat;
    private DateTimeFormatter mTimeFormat;
    private DecimalFormat mDoubleFormat;

    private final PluginConfiguration mConfig;

    ////////////////////////////////////////////////////////////////////////////////
    // Construction
    ////////////////////////////////////////////////////////////////////////////////

    public ToStringPlugin(PluginConfiguration config, String... variables) throws ConfigurationException {
        super(config);

        // get list of variables
        mVariables = variables.length > 0 ? variables : config.getTrimmedCsvValues(CFG_VARIABLES);
        // Kept so that copy() can build its own formatter instances from the same settings.
        mConfig = config;

        String s;

        // get locale (not for Boolean)
        s = config.getTrimmedValue(CFG_LOCALE);
        // Without a Locale setting the JVM default is used. A name that resolves to null is
        // rejected just below.
        if (s == null) {
            mLocale = Locale.getDefault();
        } else {
            mLocale = SysTool.getLocale(s);
        }

        // sanity check
        if (s != null && mLocale == null) {
            throw new ConfigurationException("invalid " + config.getParameter(CFG_LOCALE) +
                                             ": Locale '" + s + "' is not available");
        }

        // get Boolean formats
        String[] a = config.getTrimmedCsvValues(CFG_BOOLEAN_FORMAT);
        // An empty BooleanFormat falls back to "1","0". The first entry is written for true and
        // the second for false.
        mBooleanFormat = a.length > 0 ? a : DEF_BOOLEAN_FORMAT;

        // sanity check
        if (mBooleanFormat.length != 2) {
            throw new ConfigurationException("invalid " + CFG_BOOLEAN_FORMAT);
        }

        // get timezone variables
        mTzVariables = config.getTrimmedCsvValues(CFG_TIMEZONE_VARIABLES);
        mTzVariableCount = mTzVariables.length;

        // Timezone variables pair with Variables by index. This also means TimezoneVariables
        // cannot be combined with an empty Variables list, because 0 never equals a non-zero
        // count.
        if (mTzVariableCount != 0 && mVariables.length != mTzVariableCount) {
            throw new ConfigurationException("Variables [" + mVariables.length + "] and " +
                                             CFG_TIMEZONE_VARIABLES + " [" + mTzVariableCount +
                                             "] must have the same length");
        }

        // These must run after mLocale is assigned, because newDateTimeFormatter reads it.
        mDateFormat = newDateTimeFormatter(config, CFG_DATE_FORMAT, DEF_DATE_FORMAT);
        mDateTimeFormat = newDateTimeFormatter(config, CFG_DATETIME_FORMAT, DEF_DATETIME_FORMAT);
        mTimeFormat = newDateTimeFormatter(config, CFG_TIME_FORMAT, DEF_TIME_FORMAT);
        mDoubleFormat = newDecimalFormat(config, CFG_DOUBLE_FORMAT, DEF_DOUBLE_FORMAT);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // AbstractPlugin
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public ToStringPlugin copy() throws CheckedPluginException, InterruptedException {
        // The copy gets fresh formatter instances, so a DecimalFormat, which is not thread-safe,
        // is never shared between copies.
        ToStringPlugin result = (ToStringPlugin)super.copy();

        try {
            result.mDateFormat = newDateTimeFormatter(mConfig, CFG_DATE_FORMAT, DEF_DATE_FORMAT);
            result.mDateTimeFormat = newDateTimeFormatter(mConfig, CFG_DATETIME_FORMAT, DEF_DATETIME_FORMAT);
            result.mTimeFormat = newDateTimeFormatter(mConfig, CFG_TIME_FORMAT, DEF_TIME_FORMAT);
            result.mDoubleFormat = newDecimalFormat(mConfig, CFG_DOUBLE_FORMAT, DEF_DOUBLE_FORMAT);
        } catch (ConfigurationException e) {
            // Only the message is carried over into the plugin exception.
            throw new CheckedPluginException(e.getMessage());
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // IPlugin
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public Void onProcess(Transaction transaction) throws CheckedPluginException {
        // With no configured variables, the index i follows the key set order. In that case
        // mTzVariableCount is always 0, so the index is never used for a timezone lookup.
        String[] vars = mVariables.length > 0 ? mVariables : transaction.getValues().keySet().toArray(NO_VARIABLE);
        final int count = vars.length;

        for (int i = 0; i < count; ++i) {
            onProcess(transaction, vars[i], i);
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * create a new {@link DateTimeFormatter} instance
     *
     * @param config the configuration
     * @param param the parameter name
     * @param defaultValue the default value
     *
     * @return a {@link DateTimeFormatter} instance
     */
    private DateTimeFormatter newDateTimeFormatter(PluginConfiguration config,
            String param, String defaultValue) {
        String s = config.getTrimmedValue(param);
        // A missing or blank-trimmed setting falls back to the built-in pattern.
        if (s == null) {
            s = defaultValue;
        }

        return DateTimeFormat.forPattern(s).withLocale(mLocale);
    }

    /**
     * create a new {@link DecimalFormat} instance
     *
     * @param config the configuration
     * @param param the parameter name
     * @param defaultValue the default value
     *
     * @return a {@link DecimalFormat} instance
     *
     * @throws ConfigurationException illegal number format
     */
    private DecimalFormat newDecimalFormat(PluginConfiguration config,
            String param, String defaultValue) throws ConfigurationException {
        String s = config.getTrimmedValue(param, defaultValue);
        // A null pattern means no DoubleFormat, so onProcess falls back to Double#toString().
        if (s == null) {
            return null;
        }

        DecimalFormat result;

        try {
            // ensure java default number format
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            // The separators are fixed whatever mLocale is, so the pattern "#,##0.00" turns 1234.5
            // into "1,234.50".
            dfs.setDecimalSeparator('.');
            dfs.setGroupingSeparator(',');

            result = new DecimalFormat(s, dfs);
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid " + config.getParameter(param) + ": " + e.getMessage());
        }

        return result;
    }

    /**
     * process a variable for a known or unknown target name
     *
     * @param transaction current {@link Transaction}
     * @param variable current attribute target name
     * @param i index in {@link #mVariables}
     */
    protected void onProcess(Transaction transaction, String variable, int i) {
        // get value
        Object value = transaction.getValue(variable);

        // process
        if (value == null) {
            // Absent variables are skipped and no entry is created for them.
            return;
        }

        String s = null;

        // Checks run in this order. A Double is only formatted when DoubleFormat is set, otherwise
        // it reaches toString() below.
        if (value instanceof Boolean) {
            // with Boolean format
            s = ((Boolean)value).booleanValue() ? mBooleanFormat[0] : mBooleanFormat[1];
        } else
        if (value instanceof VariableBool.Value) {
            // with Boolean format
            s = ((VariableBool.Value)value).toBoolean() ? mBooleanFormat[0] : mBooleanFormat[1];
        } else
        if (value instanceof FormatedDate) {
            // with date format
            s = parseToString(mDateFormat, transaction, value, i);
        } else
        if (value instanceof FormatedDateTime) {
            // with date/time format
            s = parseToString(mDateTimeFormat, transaction, value, i);
        } else
        if (value instanceof FormatedTime) {
            // with time format
            s = parseToString(mTimeFormat, transaction, value, i);
        } else
        if (value instanceof Double && mDoubleFormat != null) {
            // with number format
            s = mDoubleFormat.format(((Double)value).doubleValue());
        } else {
            // Every other type, including Double without a DoubleFormat, is stored as its
            // toString() text.
            s = value.toString();
        }

        // store
        transaction.set(variable, s);
    }

    /**
     * convert the transaction time to the chosen zone and return the time in the format as string
     *
     * @param dtf the DateTimeFormatter
     * @param transaction the current Transaction instance
     * @param value the value
     * @param i the index in mTzVariables of the variable that contains the DateTimeZone
     *
     * @return the data as string
     */
    private String parseToString(DateTimeFormatter dtf, Transaction transaction, Object value, int i) {
        if (mTzVariableCount != 0) {
            // The zone is read from the timezone variable with the same index as the converted
            // variable, and that value must be a DateTimeZone.
            DateTimeZone tz = (DateTimeZone)transaction.getValue(mTzVariables[i]);
            dtf = dtf.withZone(tz);
        }

        // new DateTime(value) relies on Joda-Time having a converter for the value's type. The
        // value is printed once with the formatter.
        return dtf.print(new DateTime(value));
    }
}
