package com.brirodor.server.process;

import com.elsatra.FormatedTime;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A functional configuration for <code>Scheduler</code> including
 * specified start times, period, ranges and priority.
 */
public class SchedulerConfiguration {

    /**
     * Parameter names are kept so that error messages and every later readConfiguration call use
     * the same keys.
     */
    private final String mScheduleTimesName;

    private final String mPeriodTimeName;

    private final String mPeriodOffsetName;

    private final String mPeriodUnitName;

    private final String mPeriodRangesName;

    private final String mPeriodAlignName;

    private final String mThreadPriorityName;

    private String mName = null;

    /**
     * Null when no schedule times are configured, not an empty collection.
     */
    private Collection<FormatedTime> mScheduleTimes = null;

    private long mPeriodTime = 0;

    private long mPeriodOffset = 0;

    private TimeUnit mPeriodUnit = null;

    /**
     * After readConfiguration this is never empty: a missing or empty value falls back to one
     * range covering the whole day.
     */
    private TimeRange[] mPeriodRanges = null;

    private boolean mPeriodAlign = false;

    /**
     * The default, used when ThreadPriority is absent.
     */
    private int mThreadPriority = Thread.NORM_PRIORITY;

    /**
     * Read from Configuration with name and parameter names
     * ScheduleTimes, PeriodTime, PeriodOffset, PeriodUnit,
     * PeriodRanges, PeriodAlign and ThreadPriority.
     *
     * @param name of the configuration record
     * @throws ConfigurationException if the <code>Configuration</code>
     *         has invalid syntax or does not match the requirements
     * @see Configuration#getDefault(String)
     */
    public SchedulerConfiguration(String name)
            throws ConfigurationException {
        this(Configuration.getDefault(name));
    }

    /**
     * Read from Configuration with specified name and parameter names
     * ScheduleTimes, PeriodTime, PeriodOffset, PeriodUnit,
     * PeriodRanges, PeriodAlign and ThreadPriority.
     *
     * @param userProfile for retrieving the configuration
     * @param name of the configuration record
     * @throws ConfigurationException if the <code>Configuration</code>
     *         has invalid syntax or does not match the requirements
     * @see Configuration#valueOf(Profile, String)
     */
    public SchedulerConfiguration(Profile userProfile, String name)
            throws ConfigurationException {
        this(Configuration.valueOf(userProfile, name));
    }

    /**
     * Read from specified Configuration with parameter names
     * ScheduleTimes, PeriodTime, PeriodOffset, PeriodUnit,
     * PeriodRanges, PeriodAlign and ThreadPriority.
     *
     * @param config which carries name/value pairs
     * @throws ConfigurationException if the <code>Configuration</code>
     *         has invalid syntax or does not match the requirements
     */
    public SchedulerConfiguration(Configuration config)
            throws ConfigurationException {
        // These are the default parameter names, which the public constructors share.
        this(config, "ScheduleTimes", "PeriodTime", "PeriodOffset", "PeriodUnit",
            "PeriodRanges", "PeriodAlign", "ThreadPriority");
    }

    /**
     * Read from specified Configuration with specified parameter names
     * scheduleTimesName, periodTimeName, periodOffsetName, periodUnitName,
     * periodRangesName, periodAlignName and threadPriorityName.
     *
     * @param config which carries name/value pairs
     * @throws ConfigurationException if the <code>Configuration</code>
     *         has invalid syntax or does not match the requirements
     */
    protected SchedulerConfiguration(Configuration config,
                                     String scheduleTimesName,
                                     String periodTimeName,
                                     String periodOffsetName,
                                     String periodUnitName,
                                     String periodRangesName,
                                     String periodAlignName,
                                     String threadPriorityName)
            throws ConfigurationException {

        mScheduleTimesName = scheduleTimesName;
        mPeriodTimeName = periodTimeName;
        mPeriodOffsetName = periodOffsetName;
        mPeriodUnitName = periodUnitName;
        mPeriodRangesName = periodRangesName;
        mPeriodAlignName = periodAlignName;
        mThreadPriorityName = threadPriorityName;

        // This must come after the names are assigned, because the setters put those names into
        // their error messages.
        readConfiguration(config);
    }

    public String getScheduleTimesName() {
        return mScheduleTimesName;
    }

    public String getPeriodTimeName() {
        return mPeriodTimeName;
    }

    public String getPeriodOffsetName() {
        return mPeriodOffsetName;
    }

    public String getPeriodUnitName() {
        return mPeriodUnitName;
    }

    public String getPeriodRangesName() {
        return mPeriodRangesName;
    }

    public String getPeriodAlignName() {
        return mPeriodAlignName;
    }

    public String getThreadPriorityName() {
        return mThreadPriorityName;
    }

    public String getName() {
        return mName;
    }

    public Collection<FormatedTime> getScheduleTimes() {
        return mScheduleTimes;
    }

    /**
     * @param value zero or more comma-separated times
     * @throws ConfigurationException for invalid time
     */
    public void setScheduleTimes(String value)
            throws ConfigurationException {
        mScheduleTimes = parseScheduleTimes(value);
    }

    public long getPeriodTime() {
        return mPeriodTime;
    }

    /**
     * @throws ConfigurationException for negative period time
     */
    public void setPeriodTime(long periodTime)
            throws ConfigurationException {
        // Zero is accepted.
        if (periodTime >= 0) {
            mPeriodTime = periodTime;
        }
        else {
            throw new SchedulerConfigurationException(
                mPeriodTimeName + " must be greater or equal 0",
                mPeriodTimeName);
        }
    }

    public long getPeriodOffset() {
        return mPeriodOffset;
    }

    /**
     * @throws ConfigurationException for negative period offset
     */
    public void setPeriodOffset(long periodOffset)
            throws ConfigurationException {
        if (periodOffset >= 0) {
            mPeriodOffset = periodOffset;
        }
        else {
            throw new SchedulerConfigurationException(
                mPeriodOffsetName + " must be greater or equal 0",
                mPeriodOffsetName);
        }
    }

    public TimeUnit getPeriodUnit() {
        return mPeriodUnit;
    }

    /**
     * @throws ConfigurationException for invalid period unit
     */
    public void setPeriodUnit(TimeUnit periodUnit)
            throws ConfigurationException {
        // Only SECONDS, MINUTES, HOURS and DAYS are allowed. Finer units and null fall through to
        // the exception.
        if (periodUnit == TimeUnit.SECONDS
                || periodUnit == TimeUnit.MINUTES
                || periodUnit == TimeUnit.HOURS
                || periodUnit == TimeUnit.DAYS) {
            mPeriodUnit = periodUnit;
        }
        else {
            throw new SchedulerConfigurationException(
                mPeriodUnitName
                + " must be " + TimeUnit.SECONDS
                + ", " + TimeUnit.MINUTES
                + ", " + TimeUnit.HOURS
                + " or " + TimeUnit.DAYS,
                mPeriodUnitName);
        }
    }

    public TimeRange[] getPeriodRanges() {
        return mPeriodRanges;
    }

    /**
     * @param value zero or more comma-separated time range
     * @throws ConfigurationException for invalid time range
     */
    public void setPeriodRanges(String value)
            throws ConfigurationException {
        mPeriodRanges = parsePeriodRanges(value);
    }

    public boolean getPeriodAlign() {
        return mPeriodAlign;
    }

    public void setPeriodAlign(boolean periodAlign)
            throws ConfigurationException {
        mPeriodAlign = periodAlign;
    }

    public int getThreadPriority() {
        return mThreadPriority;
    }

    /**
     * @throws ConfigurationException for invalid thread priority
     */
    public void setThreadPriority(int threadPriority)
            throws ConfigurationException {
        // The range is the platform's thread priority range, inclusive at both ends.
        if (threadPriority >= Thread.MIN_PRIORITY
                && threadPriority <= Thread.MAX_PRIORITY) {
            mThreadPriority = threadPriority;
        }
        else {
            throw new SchedulerConfigurationException(
                mThreadPriorityName
                + " must be between " + Thread.MIN_PRIORITY
                + " and " + Thread.MAX_PRIORITY,
                mThreadPriorityName);
        }
    }

    /**
     * Replace values from <code>Configuration</code>.
     * @param config for new configuration values
     * @throws ConfigurationException for bad values
     */
    public void readConfiguration(Configuration config)
            throws ConfigurationException {

        // Fields are replaced one at a time in this order. If a later value fails, the name and
        // the earlier fields keep their new values.
        mName = config.getName();

        try {
            setScheduleTimes(
                config.getTrimmedValue(mScheduleTimesName));

            setPeriodTime(
                config.getValue(mPeriodTimeName, 0L));

            setPeriodOffset(
                config.getValue(mPeriodOffsetName, 0L));

            String periodUnit = config.getTrimmedValue(mPeriodUnitName);
            // A missing unit defaults to seconds.
            if (periodUnit == null) {
                setPeriodUnit(TimeUnit.SECONDS);
            }
            else {
                try {
                    // Matching ignores case, so "minutes" gives MINUTES. An unknown name makes
                    // valueOf throw, and that is reported without the parameter lookup below.
                    setPeriodUnit(TimeUnit.valueOf(periodUnit.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    throw new ConfigurationException(
                        periodUnit + " is not a valid time unit");
                }
            }

            // The default is the full day. An empty value also ends up as the full day in
            // parsePeriodRanges.
            setPeriodRanges(
                config.getTrimmedValue(mPeriodRangesName, "00:00:00-23:59:59"));

            setPeriodAlign(
                config.getValue(mPeriodAlignName, false));

            setThreadPriority(
                config.getValue(mThreadPriorityName, Thread.NORM_PRIORITY));
        }
        catch (SchedulerConfigurationException e) {
            // Only the internal exception type is translated here. It carries the failing
            // parameter name, which is resolved through the configuration for the message.
            throw new ConfigurationException(
                String.format("invalid %s: %s",
                config.getParameter(e.getParamName()),
                e.getMessage()));
        }
    }

    private Collection<FormatedTime> parseScheduleTimes(String times)
            throws ConfigurationException {

        Collection<FormatedTime> result = null;
        String[] items = SysTool.getTokensTrimmed(times, ",");

        // A missing or empty value gives null rather than an empty collection.
        if (items != null && items.length > 0) {
            result = new ArrayList<FormatedTime>();
            for (String item : items) {
                try {
                    result.add(new FormatedTime(item));
                }
                catch (ParseException e) {
                    // A single bad item rejects the whole value, and the message quotes the
                    // complete input string.
                    throw new SchedulerConfigurationException(
                        "cannot parse '" + times + "'",
                        mScheduleTimesName);
                }
            }
        }

        return result;
    }

    private TimeRange[] parsePeriodRanges(String ranges)
            throws ConfigurationException {

        List<TimeRange> result = new ArrayList<TimeRange>();
        String[] items = SysTool.getTokensTrimmed(ranges, ",");

        if (items != null) {
            for (String item : items) {
                try {
                    result.add(new TimeRange(item));
                }
                catch (ParseException e) {
                    throw new SchedulerConfigurationException(
                        "cannot parse '" + ranges + "'",
                        mPeriodRangesName);
                }
            }
        }

        // An empty result is replaced by the full-day range, so callers never get an empty array.
        if (result.isEmpty()) {
            try {
                result.add(new TimeRange("00:00:00-23:59:59"));
            }
            catch (ParseException e) {
                // The literal is constant, so a parse failure here is a programming error and is
                // thrown as unchecked.
                throw new RuntimeException(e);
            }
        }

        return result.toArray(new TimeRange[0]);
    }

    /**
     * Records which parameter failed, so that readConfiguration can report it by name.
     */
    private static final class SchedulerConfigurationException
            extends ConfigurationException {
        private final String mParamName;

        public SchedulerConfigurationException(String msg, String paramName) {
            super(msg);
            mParamName = paramName;
        }

        /**
         * @return Configuration parameter name
         */
        private String getParamName() {
            return mParamName;
        }
    }
}
