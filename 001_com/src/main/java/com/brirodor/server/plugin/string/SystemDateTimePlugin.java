/*
 * Writes the current system date and time, formatted as text, into one transaction variable on
 * every call of onProcess. The constructor builds a SimpleDateFormat from the optional Format and
 * TimeZone parameters. copy gives each copy its own formatter object.
 */
package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Generates system date time. Writes by default as format <tt>yyyy-MM-dd HH:mm:ss</tt>.
 */
public class SystemDateTimePlugin extends AbstractPlugin<Void>
{
    private static final String CFG_VARIABLE        = "Variable";
    private static final String CFG_FORMAT          = "Format";
    private static final String CFG_TIMEZONE        = "TimeZone";
    /**
     * Pattern used when Format is absent: four-digit year, month and day, then 24-hour time to the
     * second.
     */
    static final String         DEF_FORMAT          = "yyyy-MM-dd HH:mm:ss";
    private static final String DEF_INVALID_TIMEZONE = "GMT";

    private final String        mNewVariable;
    private SimpleDateFormat    mDateFormat;


    /**
     * Create.
     * 
     * @param pConfiguration
     *        Configuration
     * @throws ConfigurationException
     */
    public SystemDateTimePlugin(final PluginConfiguration pConfiguration) throws ConfigurationException
    {
        this(pConfiguration, pConfiguration.getTrimmedRequiredValue(CFG_VARIABLE));
    }

    /**
     * Create.
     * 
     * @param pConfiguration
     *        Configuration
     * @param pInline
     *        Inline parameters: [&lt;NewVariable&gt;]
     * @throws ConfigurationException
     */
    public SystemDateTimePlugin(final PluginConfiguration pConfiguration, final String pInline)
        throws ConfigurationException
    {
        super(pConfiguration);

        mNewVariable = pInline;
        final String dateFormat = pConfiguration.getTrimmedValue(CFG_FORMAT);
        mDateFormat = new SimpleDateFormat((dateFormat == null) ? DEF_FORMAT : dateFormat);

        // Without a TimeZone parameter, the formatter keeps the JVM default zone.
        final String timeZone = pConfiguration.getTrimmedValue(CFG_TIMEZONE);
        if (timeZone != null)
        {
            final TimeZone tz = TimeZone.getTimeZone(timeZone);
            // TimeZone.getTimeZone answers an unknown ID with GMT instead of failing. A GMT result
            // for any name other than "GMT" itself, such as "Europe/Nowhere", therefore marks the
            // ID as invalid.
            if (tz.getID().equals(DEF_INVALID_TIMEZONE) && !timeZone.equals(DEF_INVALID_TIMEZONE))
            {
                throw new ConfigurationException("invalid " + pConfiguration.getParameter(CFG_TIMEZONE));
            }
            mDateFormat.setTimeZone(tz);
        }
    }

    @Override
    public SystemDateTimePlugin copy() throws CheckedPluginException, InterruptedException
    {
        final SystemDateTimePlugin copy = (SystemDateTimePlugin)super.copy();

        // SimpleDateFormat keeps mutable state while formatting, so the copy receives a clone and
        // no two instances format through the same object.
        copy.mDateFormat = (SimpleDateFormat)mDateFormat.clone();
        return copy;
    }

    @Override
    public Void onProcess(final Transaction pTrans)
    {
        // The timestamp is taken at processing time, not at construction.
        pTrans.set(mNewVariable, mDateFormat.format(new Date()));
        return null;
    }
}
