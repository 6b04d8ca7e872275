package com.brirodor.server.plugin.reminder;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.reminder.ReminderProvider;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Removes an entry of a Reminder database
 * ({@link com.brirodor.server.provider.reminder.ReminderProvider}).
 * <p>
 * Removes the reminder entry, which ID equals the content of the transaction
 * variable given by {@code ReminderIdVariable}, from the Reminder database the
 * plug-in references to.
 *
 */
public class ReminderDeletePlugin extends AbstractPlugin<Void> {

    /**
     * Reminder provider resolved once at construction; a lookup failure stops the plug-in from
     * being built.
     */
    private final ReminderProvider mProvider;
    private final String mReminderIdVariable;

    private static final String CFG_PROVIDER = "Provider";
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
     *            <td>{@code ReminderIdVariable}</td>
     *            <td>The name of the transaction variable, which content is
     *            used to derive the ID of the reminder entry to be removed. If
     *            {@code null}, no entry is removed from the Reminder
     *            database.</td>
     *            </tr>
     *            </table>
     * @throws ConfigurationException
     *             if the {@code ReminderProvider} given by {@code Provider}
     *             does not exist or if {@code ReminderIdVariable} is not
     *             defined
     */
    public ReminderDeletePlugin(final PluginConfiguration configuration) throws ConfigurationException {
        super(configuration);
        try {
            // fetch the ReminderProvider specified in the plugin configuration
            mProvider = ProviderPool.get(
                    configuration
                            .getTrimmedRequiredValue(CFG_PROVIDER),
                    ReminderProvider.class);
        } catch (final ProviderException e) {
            // A provider lookup failure becomes a configuration error that names the Provider
            // parameter and keeps the provider's own message.
            throw new ConfigurationException("invalid "
                    + configuration.getParameter(CFG_PROVIDER) + ": " //$NON-NLS-1$
                    + e.getMessage());
        }
        mReminderIdVariable = configuration.getTrimmedRequiredValue(CFG_REMINDER_ID_VAR);
    }

    @Override
    public Void onProcess(final Transaction transaction) throws InterruptedException {
        // get the ReminderId from the transaction
        Object value = transaction.getValue(mReminderIdVariable);
        // A transaction without the ID variable passes through untouched: nothing is consumed,
        // removed or logged.
        if (value != null) {
            // Marked consumed before the removal, so it counts as used even when no entry matches.
            transaction.setConsumed(mReminderIdVariable);
            // The ID is looked up by its string form, so a numeric value 42 removes key "42". A
            // null result means no such entry; that is only logged, and processing continues.
            if (mProvider.remove(value.toString()) == null) {
                logWarn("no reminder id [" + value + "] found in [" + mProvider.getName() + "]");
            }
        }
        return null;
    }

}
