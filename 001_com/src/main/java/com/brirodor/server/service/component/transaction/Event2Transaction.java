/*
 * Wraps a stream of transactions in an event. Before the first transaction reaches the child, it
 * sends a BOT transaction. Each following transaction is stamped as TRX with a shared event uuid,
 * and configured numeric variables are summed across them. On finish it sends an EOT transaction
 * carrying the transaction count and the totals. handleProperty records the file, the skip count
 * and extra BOT/EOT values, and keeps every property so it can be replayed through the parent
 * class after each intermediate finish. terminate saves the uuid beside the request file so that a
 * resumed run can reuse it.
 */
package com.brirodor.server.service.component.transaction;

import com.elsatra.FormatedDateTime;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

public class Event2Transaction extends AbstractComponent<Transaction, Transaction> {

    private static final String CFG_EVENT_PROJECT = "EventProject";
    private static final String CFG_EVENT_TYPE_VARIABLE = "EventTypeVariable";
    private static final String CFG_EVENT_UUID_VARIABLE = "EventUuidVariable";
    private static final String CFG_EVENT_DATETIME_VARIABLE = "EventDatetimeVariable";
    private static final String CFG_EVENT_FILE_PATH_VARIABLE = "EventFilePathVariable";
    private static final String CFG_EVENT_FILE_NAME_VARIABLE = "EventFileNameVariable";
    private static final String CFG_EVENT_SKIP_VARIABLE = "EventSkipVariable";
    private static final String CFG_EVENT_TRX_COUNT_VARIABLE = "EventTrxCountVariable";
    private static final String CFG_EVENT_TOTAL_VARIABLE_PREFIX = "EventTotalVariablePrefix";
    /**
     * Comma-separated list of variable names whose values are summed over the TRX transactions of
     * one event; it has no default.
     */
    private static final String CFG_EVENT_TOTAL_VARIABLES = "EventTotalVariables";

    /**
     * Read without a default, so it may be null; BOT and EOT then keep the Transaction's own
     * project and cuc names.
     */
    private final String mEventProject;
    private final String mEventTypeVariable;
    private final String mEventUuidVariable;
    private final String mEventDatetimeVariable;
    private final String mEventFilePathVariable;
    private final String mEventFileNameVariable;
    private final String mEventSkipVariable;
    private final String mEventTrxCountVariable;
    private final String mEventTotalVariablePrefix;
    private final String[] mEventTotalVariables;

    /**
     * Running sums, where index i belongs to mEventTotalVariables[i]; the array is replaced with
     * zeros after each EOT.
     */
    private double[] mEventTotalValues;
    /**
     * True from the moment BOT has been sent and finished until EOT has been sent; it gates both
     * the BOT branch in request and the EOT branch in finish.
     */
    private boolean mProcessingStarted = false;
    private String mEventUuid;
    private long mTrxCount = 0;
    private File mRequestFile;
    /**
     * Number of records a resumed run skips; a positive value together with a request file makes
     * request look for a saved uuid. The value is also written into BOT.
     */
    private Long mSkippedRecords = 0L;
    private Map<String, Object> mBotValues;
    private Map<String, Object> mEotValues;
    /**
     * Compared by reference, matching the == checks in handleProperty. It holds every property
     * received so they can be replayed after the finish calls that follow BOT and EOT, and it is
     * cleared after EOT.
     */
    private final Map<Object, Object> mProperties = new IdentityHashMap<Object, Object>();

    public Event2Transaction(Configuration configuration, Component<Transaction, ?, ?> child) throws ConfigurationException {
        super(configuration, child);

        mEventProject = configuration.getTrimmedValue(CFG_EVENT_PROJECT);
        mEventTypeVariable = configuration.getTrimmedValue(CFG_EVENT_TYPE_VARIABLE, "IDVAR_E2T_TYPE");
        mEventUuidVariable = configuration.getTrimmedValue(CFG_EVENT_UUID_VARIABLE, "IDVAR_E2T_UUID");
        mEventDatetimeVariable = configuration.getTrimmedValue(CFG_EVENT_DATETIME_VARIABLE, "IDVAR_E2T_DATETIME");
        mEventFilePathVariable = configuration.getTrimmedValue(CFG_EVENT_FILE_PATH_VARIABLE, "IDVAR_E2T_FILE_PATH");
        mEventFileNameVariable = configuration.getTrimmedValue(CFG_EVENT_FILE_NAME_VARIABLE, "IDVAR_E2T_FILE_NAME");
        mEventSkipVariable = configuration.getTrimmedValue(CFG_EVENT_SKIP_VARIABLE, "IDVAR_E2T_SKIP");
        mEventTrxCountVariable = configuration.getTrimmedValue(CFG_EVENT_TRX_COUNT_VARIABLE, "IDVAR_E2T_TRX_COUNT");
        mEventTotalVariablePrefix = configuration.getTrimmedValue(CFG_EVENT_TOTAL_VARIABLE_PREFIX, "IDVAR_E2T_TOTAL_");
        mEventTotalVariables = configuration.getTrimmedCsvValues(CFG_EVENT_TOTAL_VARIABLES);
        // Sized once so there is one running total per configured variable name.
        mEventTotalValues = new double[mEventTotalVariables.length];
    }

    /**
     * Each name is written both as the "EventType" transaction property, which response checks,
     * and as the value of the type variable.
     */
    private enum EventType {
        BOT, TRX, EOT
    }

    @Override
    public void handleProperty(Object property, Object value) throws ComponentException {
        super.handleProperty(property, value);

        mProperties.put(property, value);

        if (property == ComponentProperties.fileProperty) {
            mRequestFile = (File) value;
        } else if (property == ComponentProperties.skipRecords) {
            // request unboxes this value in a comparison, so it must arrive as a non-null Long.
            mSkippedRecords = (Long) value;
        } else if (property == ComponentProperties.botEvent) {
            mBotValues = (Map<String, Object>) value;
        } else if (property == ComponentProperties.eotEvent) {
            mEotValues = (Map<String, Object>) value;
        }
    }

    @Override
    public void request(Transaction transaction) throws ComponentException {
        // On the first request of an event, the uuid is settled and BOT is sent before this
        // transaction is handled.
        if (!mProcessingStarted) {

            // A positive skip count with a known file means a partly processed file is being
            // restarted. The uuid saved by terminate is reused so both runs share one event, for
            // example skip 500 on data.csv reads data.csv.uuid.
            if (mSkippedRecords > 0 && mRequestFile != null) {
                /*
                 * Read event uuid from uuid file (if necessary)
                 */
                File uuidFile = new File(mRequestFile.getAbsolutePath() + ".uuid");

                if (uuidFile.exists()) {

                    try {
                        DataInputStream in = null;

                        try {
                            in = new DataInputStream(new FileInputStream(uuidFile));
                            // Reads the single string written by writeUTF in terminate.
                            mEventUuid = in.readUTF();
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }

                        /*
                         * Delete uuid file now as new one may need to be written if job is stopped
                         */
                        uuidFile.delete();
                    } catch (EOFException e) {
                        // EOFException is caught before IOException because it is a subclass; an
                        // empty or truncated uuid file ends here and stops processing.
                        throw new ComponentException("error reading uuid file " + uuidFile + ": unexpected EOF");
                    } catch (IOException e) {
                        throw new ComponentException("error reading uuid file " + uuidFile + ": " + e.getMessage());
                    }
                } else {
                    // Processing continues, but the resumed run now forms a separate event from
                    // the transactions of the earlier run.
                    log(LogLevel.WARN, "resuming previous processing of file '" + mRequestFile + "' at record " + mSkippedRecords
                            + " but uuid file was not found, generating new uuid");
                    mEventUuid = UUID.randomUUID().toString();
                }
            } else {
                /*
                 * Create event uuid to relate transactions to a specific event.
                 */
                mEventUuid = UUID.randomUUID().toString();
            }

            /*
             * Build BOT transaction
             */
            Transaction bot = new Transaction();

            try {
                // response checks this property, not the variable, so results coming back for BOT
                // are kept from the parent.
                bot.setProperty("EventType", EventType.BOT.name());

                if (mEventProject != null) {
                    bot.setProjectName(mEventProject);
                    bot.setCucName(mEventProject);
                }

                bot.set(mEventTypeVariable, EventType.BOT.name());
                bot.set(mEventUuidVariable, mEventUuid);
                bot.set(mEventDatetimeVariable, new FormatedDateTime());

                if (mRequestFile != null) {
                    // getParent returns null when the path has no parent directory.
                    bot.maybeSet(mEventFilePathVariable, mRequestFile.getParent());
                    bot.set(mEventFileNameVariable, mRequestFile.getName());
                }

                /*
                 * Add extra values supplied via the BOT event property
                 */
                if (mBotValues != null) {
                    for (Map.Entry<String, Object> entry : mBotValues.entrySet()) {
                        // Extra BOT values are applied after the standard event variables.
                        bot.maybeSet(entry.getKey(), entry.getValue());
                    }
                }

                /*
                 * Add the number of initial transactions that were skipped.
                 */
                bot.set(mEventSkipVariable, mSkippedRecords);

                // BOT is sent and then finished as a unit of its own, so it is complete before the
                // first TRX transaction is passed on.
                mChild.request(bot);
                super.finish();

                // Repopulate all properties
                for (Map.Entry<Object, Object> entry : mProperties.entrySet()) {
                    // Replaying every stored property after that finish lets the following TRX
                    // transactions be handled with the same file and settings as BOT.
                    super.handleProperty(entry.getKey(), entry.getValue());
                }

                // BOT has been handed on and finished, so it must not be terminated here
                bot = null;

                // Set only after BOT was sent and finished. If the child throws, the flag stays
                // false, the next request builds a new BOT with a new uuid, and the finally
                // terminates the unsent BOT.
                mProcessingStarted = true;
            } finally {
                // bot is still non-null only when an exception skipped the assignment to null
                // above.
                if (bot != null) {
                    bot.terminate();
                }
            }
        }

        // The TRX marker lets response pass this transaction's result back to the parent.
        transaction.setProperty("EventType", EventType.TRX.name());

        /*
         * Add current event type and uuid to each transaction.
         */
        transaction.set(mEventTypeVariable, EventType.TRX.name());
        transaction.set(mEventUuidVariable, mEventUuid);

        /*
         * Calculate totals for variables defined in CFG_EVENT_TOTAL_VARIABLES, where the values are Numbers or parseable
         * as numbers.
         */
        int totals = mEventTotalValues.length;
        // Number values are added directly, other values are parsed from toString, unparseable
        // values are logged and skipped, and nulls are ignored. For example, 2, "3.5" and "abc"
        // give 5.5 with one warning.
        if (totals > 0) {
            for (int i = 0; i < totals; i++) {
                Object value = transaction.getValue(mEventTotalVariables[i]);

                if (value != null) {
                    if (value instanceof Number) {
                        mEventTotalValues[i] += ((Number) value).doubleValue();
                    } else {
                        try {
                            mEventTotalValues[i] += Double.parseDouble(value.toString());
                        } catch (NumberFormatException e) {
                            log(LogLevel.WARN, "could not parse '" + value + "' to calculate total for variable '" + mEventTotalVariables[i]
                                    + "'");
                        }
                    }
                }
            }
        }

        mChild.request(transaction);

        // Counted only after the child request returns normally, so a transaction whose child
        // throws is not included in the EOT count.
        mTrxCount++;
    }

    @Override
    public void response(Transaction transaction) throws ComponentException {
        // Transactions without the property give null here and are therefore not forwarded.
        String source = (String) transaction.getProperty("EventType");

        /*
         * Only respond with real TRX transactions.
         */
        if (EventType.TRX.name().equals(source)) {
            // BOT and EOT responses stop here.
            mParent.response(transaction);
        }
    }

    @Override
    public void finish() throws ComponentException {
        try {
            // EOT is built in the finally block, so it is still sent when super.finish throws,
            // provided BOT was sent.
            super.finish();
        } finally {

            /*
             * Only process EOT event if BOT has already been processed
             */
            if (mProcessingStarted) {

                // Repopulate all properties
                for (Map.Entry<Object, Object> entry : mProperties.entrySet()) {
                    // Replayed because the super.finish call above has just run.
                    super.handleProperty(entry.getKey(), entry.getValue());
                }

                /*
                 * Build EOT transaction
                 */
                Transaction eot = new Transaction();

                try {
                    eot.setProperty("EventType", EventType.EOT.name());

                    if (mEventProject != null) {
                        eot.setProjectName(mEventProject);
                        eot.setCucName(mEventProject);
                    }

                    eot.set(mEventTypeVariable, EventType.EOT.name());
                    eot.set(mEventUuidVariable, mEventUuid);
                    eot.set(mEventDatetimeVariable, new FormatedDateTime());

                    if (mRequestFile != null) {
                        eot.set(mEventFilePathVariable, mRequestFile.getParent());
                        eot.set(mEventFileNameVariable, mRequestFile.getName());
                    }

                    // Counts only the TRX transactions passed on in this run; records skipped on
                    // resume are reported by BOT instead.
                    eot.set(mEventTrxCountVariable, mTrxCount);

                    // Write out totals
                    for (int i = 0; i < mEventTotalValues.length; i++) {
                        String name = mEventTotalVariables[i];

                        // A leading IDVAR_ is dropped before the prefix is added. With the default
                        // prefix, both IDVAR_AMOUNT and AMOUNT become IDVAR_E2T_TOTAL_AMOUNT.
                        if (name.startsWith("IDVAR_")) {
                            name = name.substring(6);
                        }

                        eot.set(mEventTotalVariablePrefix + name, mEventTotalValues[i]);
                    }

                    /*
                     * Add extra values supplied via the EOT event property
                     */
                    if (mEotValues != null) {
                        for (Map.Entry<String, Object> entry : mEotValues.entrySet()) {
                            // Extra EOT values are applied after the count and totals.
                            eot.maybeSet(entry.getKey(), entry.getValue());
                        }
                    }

                    mChild.request(eot);
                    super.finish();

                    // EOT has been handed on and finished, so it must not be terminated here
                    eot = null;

                    // Resetting makes the next request start a new event with a fresh BOT;
                    // mEventUuid is not cleared here but is overwritten there.
                    mProcessingStarted = false;
                    mTrxCount = 0;
                    mSkippedRecords = 0L;
                    mBotValues = null;
                    mEotValues = null;

                    // This will always match the mEventTotalVariables in length
                    mEventTotalValues = new double[mEventTotalVariables.length];
                } finally {
                    if (eot != null) {
                        eot.terminate();
                    }

                    // Cleared even when sending EOT fails, so the next event collects its
                    // properties anew through handleProperty.
                    mProperties.clear();
                }
            }
        }
    }

    @Override
    public void terminate() {
        try {
            super.terminate();
        } finally {
            // The uuid file sits beside the request file with a ".uuid" suffix, which is where
            // request looks on a resumed run.
            if (mRequestFile != null) {
                File uuidFile = new File(mRequestFile.getAbsolutePath() + ".uuid");

                /*
                 * Only write uuid if the SEM file exists.
                 */
                boolean semFileExists = new File(mRequestFile.getAbsolutePath() + ".sem").exists();

                // The uuid is written only while a ".sem" file for the request file exists.
                if (semFileExists) {
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(new FileOutputStream(uuidFile));
                        // Written with writeUTF so that request can read it back with readUTF.
                        out.writeUTF(mEventUuid);
                    } catch (IOException e) {
                        // Write and close errors are only logged, so terminate always completes.
                        log(LogLevel.ERROR, "could not write to uuid file " + uuidFile + ": " + e.getMessage());
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ie) {
                                log(LogLevel.ERROR, "could not close uuid file: " + ie);
                            }
                        }
                    }
                }
            }
        }
    }
}
