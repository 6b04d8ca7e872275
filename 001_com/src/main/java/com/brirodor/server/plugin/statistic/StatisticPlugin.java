package com.brirodor.server.plugin.statistic;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Plugin that collects statistical information about received transactions.
 *
 * <table border="1" cellspacing="0" cellpadding="1" summary="StatisicPlugin Parameters">
 *   <tr style="background:#ccccff">
 *     <td align=center><b>Required Parameters</b></td>
 *     <td align=center><b>Description</b></td>
 *   </tr>
 *   <tr>
 *     <td nowrap>LogTimeInterval</td>
 *     <td> FORMAT: INTEGER OR EMPTY<br>
 *          Defines the period in seconds for logging statistics.<br>
 *          The statistics logging threshold counts processed events over a period of time (midnight by default).<br>
 *          Set to blank to activate daily statistics logging at midnight.<br>
 *          Set to zero to deactivate timing threshold.</td>
 *   </tr>
 *   <tr>
 *     <td nowrap>LogCountInterval</td>
 *     <td> FORMAT: INTEGER<br>
 *          Defines the interval between statistics log messages.<br>
 *          The statistics logging threshold counts processed events.<br>
 *          Set to 10,000 to log a statistics message after every 10,000 events.<br>
 *          Set it to zero to deactivate this threshold.</td>
 *   </tr>
 *   <tr>
 *     <td nowrap>Text</td>
 *     <td> FORMAT: TEXT<br>
 *          Defines the text of the log message.<br>
 *          You can use the following variables in the text:<br>
 *          ${Project} - project name<br>
 *          ${Name} - name of the statistics plugin<br>
 *          ${ID} - logId<br>
 *          ${Var} - variable name<br>
 *          ${Cond} - conditional ranges<br>
 *          ${Count} - number of processed events since last log message<br>
 *          ${Timestamp} - date/time of the first event processed since last log message<br>
 *          Default text: <code>[${Project}/${Name}]: ${Count} transactions since ${Timestamp}</code></td>
 *   </tr>
 *   <tr style="background:#ccccff">
 *     <td align=center colspan="2"><b>Optional Parameters</b></td>
 *   </tr>
 *   <tr>
 *     <td nowrap>ConditionVariable</td>
 *     <td> FORMAT: STRING<br>
 *          Name of the variable used to evaluate range conditions.<br>
 *          If defined, each datapoint received by the plugin will be validated against the conditions specified in <code>Condition</code> parameter.<br>
 *          Only datapoints having names equal to ConditionVariable and values within any of the ranges specified will be counted.<br>
 *          If not defined, the plugin will count all datapoints without any validation.<br>
 *          Default: none</td>
 *   </tr>
 *   <tr>
 *     <td nowrap>Condition</td>
 *     <td> FORMAT: STRING<br>
 *          Defines a semi-colon separated list of ranges for validating datapoint values, specified as follows:<br>
 *          <code>Condition  := Range | Condition ';' Range</code><br>
 *          <code>Range      := MinValue '&lt;' MaxValue</code><br>
 *          <code>MinValue   := Decimal | String | empty</code><br>
 *          <code>MaxValue   := Decimal | String | empty</code><br>
 *          Both bounds are inclusive. An empty bound leaves the range open on that side; at least one bound is required.<br>
 *          If the given bounds are decimal numbers, values are compared numerically, otherwise as strings.<br>
 *          A value is accepted if it lies within any of the ranges.<br><br>
 *          Examples of range definitions:<br>
 *          <code>&lt;abc</code> = one range; accepted values must be less than or equal to <i>"abc"</i><br>
 *          <code>&lt;abc;xyz&lt;</code> = two ranges; accepted values must be less than or equal to <i>"abc"</i> or greater than or equal to <i>"xyz"</i><br>
 *          <code>5&lt;20;25&lt;</code> = two ranges; values between 5 and 20 (5 &le; t &le; 20) or greater than or equal to 25<br>
 *          Default: none</td>
 *   </tr>
 * </table>
 */
public class StatisticPlugin extends AbstractPlugin<Void> {

    /**
     * Shared counting state. Its timer starts as soon as it is constructed.
     */
    private final Statistic mStatistic;
    private final String mConditionVarName;

    @SuppressWarnings("javadoc")
    public StatisticPlugin(PluginConfiguration cfg) throws ConfigurationException {
        // Configured id 0 maps to log id 9000.
        this(cfg, Double.valueOf(0));
    }

    /**
     * Constructor for defining log ID
     * @param cfg plugin configuration
     * @param logId log ID
     * @throws ConfigurationException error
     */
    public StatisticPlugin(PluginConfiguration cfg, Double logId) throws ConfigurationException {
        super(cfg);
        mStatistic = new Statistic(cfg, logId, getLogger());
        // Cached; null means every transaction is counted without checking a value.
        mConditionVarName = mStatistic.getVarName();
    }

    @Override
    public Void onProcess(Transaction transaction) {
        // No condition variable: every transaction counts.
        if (mConditionVarName == null) {
            mStatistic.count();
            return null;
        }
        else {
            // Transactions without the variable, or with a null value, are neither counted nor
            // marked consumed.
            Object value = transaction.getValue(mConditionVarName);
            if (value != null) {
                mStatistic.count(value);
                // The variable is marked consumed whether or not its value matched a range.
                transaction.setConsumed(mConditionVarName);
            }
        }
        return null;
    }

    @Override
    public void terminate() {
        super.terminate();
        // The statistic timer is cancelled only when this instance is mModel.
        if (this == mModel) {
            mStatistic.terminate();
        }
    }
}
