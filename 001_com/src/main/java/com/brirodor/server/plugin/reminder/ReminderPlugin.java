package com.brirodor.server.plugin.reminder;

import com.elsatra.FormatedDateTime;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.reminder.ReminderProvider;
import com.brirodor.shared.configuration.ConfigurationException;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds the current transaction to a reminder database
 * ({@link com.brirodor.server.provider.reminder.ReminderProvider}).
 *
 */
public class ReminderPlugin extends AbstractPlugin<Void> {

    /**
     * Reminder provider resolved once at construction; a lookup failure stops the plug-in from
     * being built.
     */
    private final ReminderProvider mProvider;
    private final String[] mVariables;
    private final String mReminderTimeVariable;
    private final String mReminderIdVariable;

    private static final String CFG_PROVIDER = "Provider";
    private static final String CFG_VARIABLES = "Variables";
    private static final String CFG_REMINDER_TIMESTAMP_VAR = "ReminderTimeVariable";
    private static final String CFG_REMINDER_ID_VAR = "ReminderIdVariable";

    /**
     * @param configuration:
     *            <table>
     *            <tr>
     *            <td>{@code Provider}</td>
     *            <td>The path and name of the ReminderProvider configuration
     *            file, starting below the config root path.</td>
     *            </tr>
     *            <tr>
     *            <td>{@code ReminderTimeVariable}</td>
     *            <td>The name of the transaction variable, which content is
     *            used to derive the time the transaction expires. If the
     *            transaction variable does not exist, the transaction is not
     *            captured.</td>
     *            </tr>
     *            <tr>
     *            <td>{@code ReminderIdVariable}</td>
     *            <td>The name of the (new) transaction variable, which content
     *            represents the token of the just submitted entry.</td>
     *            </tr>
     *            <tr>
     *            <td>{@code Variables}</td>
     *            <td>A comma separated list of variable names to be put into
     *            the reminder database. If a selected variable does not exist in
     *            the transaction, it is ignored. If {@code Variables} is not
     *            defined, all transaction variables are submitted to the
     *            reminder database.</td>
     *            </tr>
     *            </table>
     * @throws ConfigurationException
     *             if {@code Provider}, {@code ReminderTimeVariable} or
     *             {@code ReminderIdVariable} are not defined, or if the
     *             {@code ReminderProvider} given by {@code Provider} does not
     *             exist
     */
    public ReminderPlugin(final PluginConfiguration configuration) throws ConfigurationException {
        super(configuration);
        // fetch the ReminderProvider specified in the plugin configuration
        try {
            mProvider = ProviderPool.get(
                    configuration
                            .getTrimmedRequiredValue(CFG_PROVIDER),
                    ReminderProvider.class);
        } catch (final ProviderException e) {
            throw new ConfigurationException("invalid "
                    + configuration.getParameter(CFG_PROVIDER) + ": " //$NON-NLS-1$
                    + e.getMessage());
        }
        String[] v = configuration.getTrimmedCsvValues(CFG_VARIABLES);
        // An empty list is stored as null, which onProcess reads as "store every transaction
        // variable". An unset Variables and an empty one therefore behave the same.
        mVariables = v.length == 0 ? null : v;
        mReminderTimeVariable = configuration.getTrimmedRequiredValue(CFG_REMINDER_TIMESTAMP_VAR);
        mReminderIdVariable = configuration.getTrimmedRequiredValue(CFG_REMINDER_ID_VAR);
    }

    @Override
    public Void onProcess(final Transaction transaction) throws CheckedPluginException, InterruptedException {
        // get the ReminderTime from the transaction
        Object value = transaction.getValue(mReminderTimeVariable);
        // Without a reminder time nothing is added and ReminderIdVariable is not set.
        if (value != null) {
            transaction.setConsumed(mReminderTimeVariable);
            Date reminderTime;
            // A Date is used as is; any other type is parsed from its string form.
            if (value instanceof Date) {
                reminderTime = (Date) value;
            } else {
                // try to transform the String value to Date
                try {
                    reminderTime = new FormatedDateTime(value.toString());
                } catch (final ParseException e) {
                    // An unparsable time goes through handleError and ends this transaction's
                    // processing without an entry. The time variable stays marked consumed.
                    handleError(transaction, "the transaction could not be added to [" + mProvider.getName()
                            + "] because of: invalid reminder time: " + value);
                    return null;
                }
            }
            // prepare variables to be stored in the reminder db
            Map<String, Object> variables;
            if (mVariables == null) {
                // reuse all the variables currently stored in the transaction
                variables = new HashMap<>(transaction.getValues());
            } else {
                // select the variables to be stored
                variables = new HashMap<>(mVariables.length, 1f);
                for (String name : mVariables) {
                    Object v = transaction.getValue(name);
                    // Missing variables are skipped and not marked consumed; only the ones found
                    // are consumed and stored.
                    if (v != null) {
                        transaction.setConsumed(name);
                        variables.put(name, v);
                    }
                }
                // An empty map is still added; this case only produces a warning.
                if (variables.isEmpty()) {
                    logWarn(transaction, "none of the Variables could be found, an empty transaction is added to ["
                            + mProvider.getName() + "]");
                }
            }
            // The returned token is the key ReminderDeletePlugin passes to remove() when it reads
            // this variable.
            String token = mProvider.add(reminderTime, variables);
            transaction.set(mReminderIdVariable, token);
        }
        return null;
    }

}
