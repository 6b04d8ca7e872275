/*
 * Counts events for one statistics plugin and logs the counts under two independent thresholds.
 * The constructor validates the configuration, builds the message formatter and, when the timing
 * threshold is active, starts a Timer whose task logs and resets the time-based count.
 * incrementCounts updates both counts under mLock, and the counting threshold logs and resets its
 * own count each time it reaches its interval. terminate cancels the timer.
 */
package com.brirodor.server.plugin.statistic;

import com.elsatra.FormatedDateTime;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.SimpleFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class Statistic {

    private static final String CFG_TIME_INTERVAL  = "LogTimeInterval";
    private static final String CFG_COUNT_INTERVAL = "LogCountInterval";
    private static final String CFG_VARNAME        = "ConditionVariable";
    private static final String CFG_COND           = "Condition";
    private static final String CFG_TEXT           = "Text";

    /**
     * The log id is ID_PREFIX plus a configured id from MIN_ID to MAX_ID, so id 5 gives 9005.
     */
    private static final int ID_PREFIX = 9000;
    private static final int MIN_ID    = 0;
    private static final int MAX_ID    = 999;

    private static final String DEF_TEXT = "[${Project}/${Name}]: ${Count} transactions since ${Timestamp}";
    /**
     * Order matters: placeholder i becomes positional argument i+1, which must match the argument
     * order passed to mMsgTextFormatter.format.
     */
    private static final String[] VARS = new String[] {"${Project}", "${Name}", "${ID}", "${Var}", "${Cond}", "${Count}", "${Timestamp}"};

    private final Logger mLog;
    private final Object mLock = new Object();

    private final int   mId;
    private final long  mTimeInterval;
    private final int   mCountInterval;
    private final boolean mActivatedTimer;
    private final boolean mActivatedCounter;
    private final String mVarName;
    private final RangeStatistical<?>[] mConditions;
    private final String mConditionString;

    private final SimpleFormatter mMsgTextFormatter;

    private final String mName;
    private final String mServerProject;

    private Timer mTimer = null;

    /**
     * mCount1 and mTimestamp1 serve the timing threshold, and mCount2 and mTimestamp2 serve the
     * counting threshold; after construction all four are read and written only under mLock.
     */
    private int mCount1 = 0;
    private FormatedDateTime mTimestamp1 = new FormatedDateTime();

    private int mCount2 = 0;
    private FormatedDateTime mTimestamp2 = new FormatedDateTime();

    @SuppressWarnings("javadoc")
    Statistic(PluginConfiguration cfg, Double id, Logger log) throws ConfigurationException {
        mLog = log;
        mName = cfg.getName();
        mServerProject = cfg.getServerProject();

        final StringBuilder infoMsg = new StringBuilder(String.format("[%s/%s] new statistical log", mServerProject, mName));

        // check id
        int iID = id.intValue();
        // Rejects fractions and out-of-range ids: 3.5 truncates to 3 and fails the equality check,
        // and 1000 exceeds MAX_ID.
        if (iID != id.doubleValue() || iID < MIN_ID || iID > MAX_ID) {
            throw new ConfigurationException("invalid statistic log id '"+id+"': it must be between "+MIN_ID+" and "+MAX_ID+".");
        }
        mId = ID_PREFIX + iID;

        // timer
        final String sTime = cfg.getTrimmedValue(CFG_TIME_INTERVAL);
        // A missing LogTimeInterval selects daily logging at midnight, marked by interval 0 with
        // the timer still active.
        if (sTime == null) {
            mTimeInterval = 0;
            mActivatedTimer = true;
            infoMsg.append(", timing threshold is 00:00 o'clock");
        }
        else {
            try {
                int t = Integer.parseInt(sTime);
                if (t < 0) {
                    throw new ConfigurationException("invalid "+cfg.getParameter(CFG_TIME_INTERVAL)+": "+sTime);
                }
                // Seconds become milliseconds in long arithmetic, so 3600 becomes 3,600,000; an
                // interval of 0 leaves the timer off.
                mTimeInterval = t > 0 ? t * 1000L : t;
                mActivatedTimer = mTimeInterval > 0;
                if (mActivatedTimer) {
                    infoMsg.append(String.format(", timing threshold is activated (interval=%,ds)", t));
                }
                else {
                    infoMsg.append(", timing threshold is deactivated");
                }
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("invalid "+cfg.getParameter(CFG_TIME_INTERVAL)+": "+sTime);
            }
        }

        // counter
        mCountInterval = cfg.getValue(CFG_COUNT_INTERVAL, 0);
        if (mCountInterval < 0) {
            throw new ConfigurationException("invalid "+cfg.getParameter(CFG_COUNT_INTERVAL)+": "+mCountInterval);
        }
        mActivatedCounter = mCountInterval > 0;
        if (mActivatedCounter) {
            infoMsg.append(String.format(", counting threshold is activated (interval=%,d)", mCountInterval));
        }
        else {
            infoMsg.append(", counting threshold is deactivated");
        }
        // At least one threshold must be active, otherwise nothing would ever be logged.
        if (!mActivatedTimer && !mActivatedCounter) {
            throw new ConfigurationException("Timing and counting thresholds are both deactivated");
        }

        // variable name
        mVarName = cfg.getTrimmedValue(CFG_VARNAME);

        // condition
        try {
            // A malformed range such as "20<5", or a part without '<', is reported as a
            // ConfigurationException that names the parameter.
            mConditions = getConditions(cfg.getTrimmedValue(CFG_COND));
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid "+cfg.getParameter(CFG_COND)+": "+e.getMessage());
        }
        // Conditions given without a ConditionVariable are accepted, but count(Object) then
        // ignores them.
        if (mVarName != null && mConditions.length == 0) {
            throw new ConfigurationException("invalid "+cfg.getParameter(CFG_COND)+": cannot be empty if "+CFG_VARNAME+" is defined");
        }

        final StringBuilder sbCondString = new StringBuilder();
        // Ranges are joined without a separator, so "5<20;25<" shows as "[5...20][25...]".
        for (RangeStatistical<?> range : mConditions) {
            sbCondString.append(range.toString());
        }
        mConditionString = sbCondString.toString();
        if (mVarName != null) {
            infoMsg.append(String.format(", condition: %s=%s", mVarName, mConditionString));
        }

        // text
        String text = cfg.getTrimmedValue(CFG_TEXT, DEF_TEXT);
        if (text == null) {
            text = DEF_TEXT;
        }
        for (int i=0; i<VARS.length; i++) {
            text = text.replace(VARS[i], "%"+(i+1)+"$s");
        }
        mMsgTextFormatter = SimpleFormatter.valueOf(text);

        if (mActivatedTimer) {
            mTimer = new Timer("Statistic-Timer for "+mServerProject+"/"+mName);
            // Interval mode uses fixed-delay scheduling with the first log after one interval.
            // Midnight mode runs once at the next local midnight, and each run schedules the
            // following local midnight, so local day lengths are followed.
            long delay = mTimeInterval != 0 ? mTimeInterval : getDelayToMidnight();
            if (mTimeInterval != 0) {
                mTimer.schedule(new StatsLoggingTask(), delay, mTimeInterval);
            }
            else {
                mTimer.schedule(new StatsLoggingTask(), delay);
            }
            // The first log time is now plus the delay just used for scheduling.
            infoMsg.append(", next statistical log at "+getNextStatsLogTime(delay));
        }
        mLog.log(mId, LogCode.STA_0000, infoMsg.toString());
    }

    String getVarName() {
        return mVarName;
    }

    void count() {
        incrementCounts();
    }

    void count(Object v) {
        // With a variable name set, a value counts once if it lies in at least one range; the
        // break prevents counting it twice when ranges overlap.
        if (mVarName != null) {
            for (RangeStatistical<?> range : mConditions) {
                if (range.withinRange(v)) {
                    incrementCounts();
                    break;
                }
            }
        }
        else {
            incrementCounts();
        }
    }

    /**
     * After cancel, a midnight task that is already running fails to reschedule, and
     * StatsLoggingTask ignores that IllegalStateException.
     */
    void terminate() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private RangeStatistical<?>[] getConditions(String vals) throws IllegalArgumentException {
        final List<RangeStatistical<?>> arr = new ArrayList<>();

        // parse configuration into arr
        if (vals != null) {
            // Each ';'-separated part must be a full range, so the empty part in "1<2;;3<" has no
            // '<' and fails; a trailing ';' is dropped by String.split.
            for (String s : vals.split(";")) {
                try {
                    arr.add(RangeStatisticalFactory.parseRange(s));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("invalid range '"+s+"'"+(e.getMessage() == null ? "" : ": "+e.getMessage()));
                }
            }
        }

        // traces
        if (mLog.isTraceEnabled()) {
            for (int i=0; i<arr.size(); i++) {
                mLog.log(LogCode.DBG_TRACE, " :: arr["+i+"] = "+arr.get(i).toString());
            }
        }

        // With no Condition value this returns an empty array.
        return arr.toArray(new RangeStatistical<?>[0]);
    }

    private FormatedDateTime getNextStatsLogTime(long delay) {
        return new FormatedDateTime((new Date()).getTime()+delay);
    }

    /**
     * Applies clearTime to the second calendar, moves it one DAY_OF_YEAR ahead and returns the
     * milliseconds from now, so a local day with a clock change can be shorter or longer than 24
     * hours.
     */
    private long getDelayToMidnight() {
        Calendar from = new GregorianCalendar();
        Calendar to   = new GregorianCalendar();
        SysTool.clearTime(to);
        to.add(Calendar.DAY_OF_YEAR, 1);
        return to.getTimeInMillis()-from.getTimeInMillis();
    }

    private void incrementCounts() {
        // The batch is taken under mLock and logged after the lock is released, so only the call
        // that crosses the threshold logs that batch.
        int count=0;
        FormatedDateTime timestamp = null;
        synchronized (mLock) {
            if (mActivatedTimer) {
                mCount1++;
            }
            if (mActivatedCounter) {
                mCount2 += 1;
                // With interval 3, the third call takes count 3 and the batch's start time, then
                // resets; the new timestamp marks the reset, not the next event.
                if (mCount2 >= mCountInterval) {
                    count = mCount2;
                    timestamp = mTimestamp2;
                    mCount2 = 0;
                    mTimestamp2 = new FormatedDateTime();
                }
            }
        }

        // count stays 0 unless this call reset the batch, and the interval is at least 1 when the
        // counter is active, so only the resetting call logs.
        if (mActivatedCounter && count >= mCountInterval) {
            String s = mMsgTextFormatter.format(mServerProject, mName, mId, mVarName, mConditionString, count, timestamp);
            mLog.log(mId, LogCode.STA_0000, s);
        }
    }

    private class StatsLoggingTask extends TimerTask {

        @Override
        public void run() {
            try {
                // The next run time is worked out first so that it can be added to this message.
                FormatedDateTime nextRun = getNextStatsLogTime(mTimeInterval != 0 ? mTimeInterval : getDelayToMidnight());
                synchronized (mLock) {
                    // Formatting and reset happen under one lock, so events counted while the
                    // message is built fall into the next period.
                    String s = mMsgTextFormatter.format(mServerProject, mName, mId, mVarName, mConditionString, mCount1, mTimestamp1);
                    s += ", next statistical log at: "+nextRun;
                    mLog.log(mId, LogCode.STA_0000, s);
                    mCount1 = 0;
                    mTimestamp1 = new FormatedDateTime();
                }
                // Midnight mode uses one-shot tasks, and each run schedules the next one for the
                // following local midnight.
                if (mTimeInterval == 0) {
                    try {
                        mTimer.schedule(new StatsLoggingTask(), getDelayToMidnight());
                    }
                    catch (IllegalStateException e) {
                        // the timer was terminated
                    }
                }
            }
            catch (Throwable e) {
                // Errors are logged instead of leaving run, because an exception thrown from a
                // TimerTask stops the Timer thread and all later runs.
                mLog.log(LogCode.SRV_1123, mName, SysTool.getStackTrace(e));
            }
        }
    }
}
