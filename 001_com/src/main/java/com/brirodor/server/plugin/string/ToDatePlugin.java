/*
 * Parses date or time text held in transaction variables with a Joda pattern and stores the result
 * as a date object in target variables. It can also store the time zone read from the text. The
 * constructor checks that the source, target and optional zone lists line up by position, builds
 * the formatter from Format and Locale, and picks a FormatType from the letters in the pattern.
 * The per-transaction onProcess walks the lists and hands each index to the four-argument
 * onProcess, where the chosen FormatType wraps the parsed instant.
 */
package com.brirodor.server.plugin.string;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.FormatedTime;
import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Formates date/time stored in variable as defined date/time format.
 */
public class ToDatePlugin extends AbstractPlugin<Void>
{
    private static final String     CFG_ORG_VARIABLES      = "OrgVariables";
    private static final String     CFG_NEW_VARIABLES      = "NewVariables";
    private static final String     CFG_TIMEZONE_VARIABLES = "TimezoneVariables";
    private static final String     CFG_LOCALE             = "Locale";
    private static final String     CFG_FORMAT             = "Format";

    private final String[]          mOrgVariables;
    private final String[]          mNewVariables;
    /**
     * Optional; when non-empty, it holds one zone target per source, at the same index.
     */
    private final String[]          mTzVariables;
    private final Locale            mLocale;
    private final ToDatePlugin.FormatType mFormatType;
    private final String            mFormat;
    private final int               mOrgVariablesCount;

    /**
     * Left non-final because copy assigns a freshly built formatter to it.
     */
    private DateTimeFormatter       mDateTimeFormatter;


    /**
     * Each constant decides which wrapper type receives the parsed instant, and all three share
     * the zone lookup.
     */
    private static enum FormatType
    {
        DATE
        {
            @Override
            public Date getFormattedValue(final ToDatePlugin pPlugin,
                                          final DateTimeFormatter pDateFormatter,
                                          final String pValue) throws IllegalArgumentException
            {
                return new FormatedDate(pDateFormatter.parseDateTime(pValue).toDate());
            }
        },

        TIME
        {
            @Override
            public Date getFormattedValue(final ToDatePlugin pPlugin,
                                          final DateTimeFormatter pDateFormatter,
                                          final String pValue) throws IllegalArgumentException
            {
                return new FormatedTime(pDateFormatter.parseDateTime(pValue).toDate());
            }
        },

        DATETIME
        {
            @Override
            public Date getFormattedValue(final ToDatePlugin pPlugin,
                                          final DateTimeFormatter pDateFormatter,
                                          final String pValue) throws IllegalArgumentException
            {
                return new FormatedDateTime(pDateFormatter.parseDateTime(pValue).toDate());
            }
        };


        public abstract Date getFormattedValue(final ToDatePlugin pPlugin,
                                               final DateTimeFormatter pDateFormatter,
                                               final String pValue) throws IllegalArgumentException;

        public DateTimeZone getTimeZone(final DateTimeFormatter pDateFormatter, final String pValue)
            throws IllegalArgumentException
        {
            // withOffsetParsed keeps the offset written in the text, so text ending in +02:00
            // yields a +02:00 zone; without it, the parsed value would be shifted into the
            // formatter's zone. Text with no offset gives the default zone.
            return pDateFormatter.withOffsetParsed().parseDateTime(pValue).getZone();
        }
    }


    /**
     * Create.
     * 
     * @param pConfiguration
     *        Configuration
     * @throws ConfigurationException
     */
    public ToDatePlugin(final PluginConfiguration pConfiguration) throws ConfigurationException
    {
        super(pConfiguration);

        // locale
        final String localeStr = pConfiguration.getTrimmedValue(CFG_LOCALE);
        // Without Locale, the JVM default is used. A given name that SysTool.getLocale cannot
        // resolve yields null and is rejected below.
        mLocale = localeStr == null ? Locale.getDefault() : SysTool.getLocale(localeStr);
        if (localeStr != null && mLocale == null)
        {
            throw new ConfigurationException("invalid " + pConfiguration.getParameter(CFG_LOCALE) + ": Locale '"
                + localeStr + "' is not available");
        }

        mOrgVariables = pConfiguration.getTrimmedRequiredCsvValues(CFG_ORG_VARIABLES);
        mNewVariables = pConfiguration.getTrimmedRequiredCsvValues(CFG_NEW_VARIABLES);
        mTzVariables = pConfiguration.getTrimmedCsvValues(CFG_TIMEZONE_VARIABLES);

        // Some checks
        mOrgVariablesCount = mOrgVariables.length;
        if (mOrgVariablesCount != mNewVariables.length)
        {
            throw new ConfigurationException(CFG_ORG_VARIABLES + " [" + mOrgVariablesCount + "] and " + CFG_NEW_VARIABLES
                + " [" + mNewVariables.length + "] must have the same length");
        }

        int tzVariablesCount = mTzVariables.length;
        // An empty TimezoneVariables list turns zone output off; otherwise the list needs one
        // entry per source, so two sources with one zone name are rejected.
        if (tzVariablesCount != 0 && mOrgVariablesCount != tzVariablesCount)
        {
            throw new ConfigurationException(CFG_ORG_VARIABLES + " [" + mOrgVariables.length + "], " + CFG_NEW_VARIABLES
                + " [" + mNewVariables.length + "] and " + CFG_TIMEZONE_VARIABLES + " [" + mTzVariables.length + "]"
                + " must have the same length");
        }

        // Format
        mFormat = pConfiguration.getTrimmedRequiredValue(CFG_FORMAT);
        mDateTimeFormatter = DateTimeFormat.forPattern(mFormat).withLocale(mLocale);

        // Time-field letters and date-field letters decide the type: "dd.MM.yyyy HH:mm" has both
        // and is DATETIME, "HH:mm" is TIME, and "yyyy-MM-dd" is DATE. Lowercase m means minutes,
        // while uppercase M means month.
        if (mFormat.matches(".*[ahHkKmsS].*") && mFormat.matches(".*[dDeEMwy].*"))
        {
            mFormatType = FormatType.DATETIME;
        }
        else if (mFormat.matches(".*[ahHkKmsS].*"))
        {
            mFormatType = FormatType.TIME;
        }
        else if (mFormat.matches(".*[dDeEMwy].*"))
        {
            mFormatType = FormatType.DATE;
        }
        else
        {
            // A pattern with none of these letters fits no type and is refused.
            throw new ConfigurationException("invalid " + CFG_FORMAT +
                ": format has to contain at least one of the letters 'adDeEhHkKmMsSwy' but is "
                + mFormat);
        }
    }

    @Override
    public ToDatePlugin copy() throws CheckedPluginException, InterruptedException
    {
        final ToDatePlugin copy = (ToDatePlugin)super.copy();

        // The copy's formatter is rebuilt from the stored pattern and locale, which is why mFormat
        // is kept next to the formatter.
        copy.mDateTimeFormatter = DateTimeFormat.forPattern(mFormat).withLocale(mLocale);
        return copy;
    }

    @Override
    public Void onProcess(final Transaction pTrans) throws CheckedPluginException, InterruptedException
    {
        for (int i = 0; i < mOrgVariablesCount; i++)
        {
            onProcess(pTrans, mOrgVariables[i], mNewVariables[i], i);
        }

        return null;
    }

    /**
     * Processes value.
     * 
     * @param pTrans
     *        Transaction
     * @param pOrgVariable
     *        OrgVariable
     * @param pNewVariable
     *        NewVariable
     * @param pIndex
     *        Index of element in arrays
     */
    public void onProcess(final Transaction pTrans, final String pOrgVariable, final String pNewVariable,
        final int pIndex) throws CheckedPluginException
    {
        final Object orgObject = pTrans.getValue(pOrgVariable);

        // Only String values are parsed; null or any other type, including an already converted
        // date, leaves the target unchanged.
        if (orgObject instanceof String)
        {
            try
            {
                // The text is parsed twice, once for the instant and once for its zone, and the
                // target is set before the zone lookup runs.
                pTrans.set(pNewVariable, mFormatType.getFormattedValue(this, mDateTimeFormatter, (String)orgObject));

                if (mTzVariables.length != 0)
                {
                    pTrans.set(mTzVariables[pIndex],
                        mFormatType.getTimeZone(mDateTimeFormatter, (String)orgObject));
                }
            }
            catch (final IllegalArgumentException exc)
            {
                // Unparsable text, such as "abc" against dd.MM.yyyy, goes to handleError instead
                // of propagating the exception.
                handleError(pTrans, "Cannot process date/time because of: " + exc.getMessage());
            }
        }
    }
}
