package com.brirodor.server.plugin.caseGeneration;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.PlaceholderUtils;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.mail.MailServer;
import com.brirodor.server.mail.MailServerException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.SimpleFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

class CaseGeneration implements Runnable {

    /** standard format for numerical value: '0.0' */
    private static final DecimalFormat DECIMAL_FORMAT;
    static {
        DecimalFormat format = new DecimalFormat("0.0");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator('\u0000');
        format.setDecimalFormatSymbols(symbols);
        DECIMAL_FORMAT = format;
    }

    private static final String CFG_INCLUDE = "Include";
    private static final String CFG_SUBJECT = "MailSubjectLine";
    private static final String CFG_QUEUE = "QueueName";
    private static final String CFG_FROM = "MailFromLine";
    private static final String CFG_CASE_TRIGGER_VALUE = "CaseTriggerValue";
    private static final String CFG_CASE_TRIGGER = "CaseTrigger";
    private static final String CFG_EXCLUDE = "Exclude";
    private static final String DEF_SUBJECT = "Manual Intervention";
    private static final double DEF_TRIGGER_VALUE = 0.5d;

    private final Logger mLog;
    private final String mName;
    private final String mServerProject;
    private final MailServer mMailer;
    private final String mMailFrom;
    private final Parameter[] mMailTo;
    private final SimpleFormatter mSubjectFormatter;    // formatter with precompiled ready-to-use format
    private final String[] mSubjectVariables;
    private final String mTrigger;
    private final double[] mTriggerValue;
    private final String[] mInclude;
    private final String[] mExclude;
    private volatile boolean mIsRunning = true;
    private final LinkedBlockingQueue<CaseObject> mCaseQueue = new LinkedBlockingQueue<>();
    private final Thread mThread;

    /** create the case generation */
    CaseGeneration(PluginConfiguration cfg, Logger logger) throws ConfigurationException {
        mLog = logger;
        mName = cfg.getName();
        mServerProject = cfg.getServerProject();

        // check if the MailServer is configured
        mMailer = MailServer.getInstance();
        if (mMailer == null) {
            throw new ConfigurationException("no valid [" + MailServer.class.getSimpleName() + "]");
        }
        mMailFrom = cfg.getTrimmedRequiredValue(CFG_FROM);
        String[] queueNames = cfg.getTrimmedRequiredCsvValues(CFG_QUEUE);
        int queueLength = queueNames.length;    // mandatory variable 'QueueName'
        mMailTo = new Parameter[queueLength];
        for (int i = 0; i < queueLength; i++) {
            String address = queueNames[i];
            if (address.contains("@") && !address.startsWith("\"")) {
                address = "\"" + address + "\"";
            }
            mMailTo[i] = new Parameter(address);
        }

        List<String> subjectVariables = new ArrayList<>();
        String subject = cfg.getTrimmedValue(CFG_SUBJECT, DEF_SUBJECT);
        mSubjectFormatter = SimpleFormatter.valueOf(PlaceholderUtils.parseForPlaceholders(subject, subjectVariables, "%s"));
        mSubjectVariables = subjectVariables.toArray(new String[0]);

        mInclude = cfg.getTrimmedCsvValues(CFG_INCLUDE);            // may be zero length
        mExclude = cfg.getTrimmedCsvValues(CFG_EXCLUDE);            // may be zero length
        if (mInclude.length > 0 && mExclude.length > 0) {
            throw new ConfigurationException("Include and Exclude must not be defined in the same time");
        }
        Arrays.sort(mInclude);
        Arrays.sort(mExclude);
        mTrigger = cfg.getTrimmedRequiredValue(CFG_CASE_TRIGGER); // mandatory variable 'CaseTrigger'
        String[] triggerValues = cfg.getTrimmedCsvValues(CFG_CASE_TRIGGER_VALUE);
        int trigLength = triggerValues.length;  // may be zero length
        if (trigLength != 0 && trigLength != queueLength) {
            throw new ConfigurationException(CFG_CASE_TRIGGER_VALUE + " must either be empty or have the same length as " + CFG_QUEUE);
        }
        mTriggerValue = new double[queueLength];
        if (trigLength == 0) {
            // evenly spaced trigger values, depending only on the queue length
            for (int i = 0; i < queueLength; i++) {
                mTriggerValue[i] = DEF_TRIGGER_VALUE + i;
            }
        } else {
            // trigger values defined in the configuration
            // ascending order and equal length checked
            for (int i = 0; i < queueLength; i++) {
                try {
                    mTriggerValue[i] = Double.parseDouble(triggerValues[i]);
                } catch (NumberFormatException exc) {
                    throw new ConfigurationException("invalid value in " + CFG_CASE_TRIGGER_VALUE + ": " + triggerValues[i]);
                }
            }
            for (int i = 1; i < queueLength; i++) {
                if (mTriggerValue[i] <= mTriggerValue[i-1]) {
                    throw new ConfigurationException(CFG_CASE_TRIGGER_VALUE + " must be sorted");
                }
            }
        }

        // start thread last, so there was no exception possible since here
        mThread = new Thread(this);
        mThread.start();
    }

    String getTrigger() {
        return mTrigger;
    }

    String[] getSubjectVariables() {
        return mSubjectVariables;
    }

    String[] getInclude() {
        return mInclude;
    }

    /** find the case which will be trigged for the given SLA value */
    int getCaseIndex(double slaValue) {
        // assert trigger values are ascending
        int queueCount = mTriggerValue.length;
        for (int i = 0; i < queueCount; i++) {
            if (slaValue < mTriggerValue[i]) {
                // index found -> return current queue index minus one
                return i - 1;
            }
        }
        // value reaches the last trigger value -> return last index
        return queueCount - 1;
    }

    Parameter getCaseAddress(int caseIndex) {
        if (caseIndex < 0) {
            return null;
        }
        return mMailTo[caseIndex];
    }

    /** queue a new case, as long as the generation thread is still running */
    void createCase(Transaction trxCopy, double slaValue, int caseIndex) throws InterruptedException {
        if (mIsRunning) {
            mCaseQueue.put(new CaseObject(trxCopy, slaValue, caseIndex));
        }
    }

    /** terminates the case generation thread and waits for it to finish */
    void terminate() {
        if (mThread != null) {
            mThread.interrupt();
            try {
                mThread.join();
            } catch (InterruptedException exc) {
                throw new RuntimeException(exc);
            }
        }
    }

    @Override
    public void run() {
        CaseObject caseObject = null;
        try {
            while (true) {
                caseObject = mCaseQueue.take();
                generateCase(caseObject);
                caseObject = null;
            }
        } catch (InterruptedException exc) {
            // interrupted -> terminating this thread
            mIsRunning = false;
            if (caseObject != null) {
                generateCase(caseObject);
            }
            while ((caseObject = mCaseQueue.poll()) != null) {
                generateCase(caseObject);
            }
        } finally {
            mIsRunning = false;
            if (!mCaseQueue.isEmpty() || caseObject != null) {
                if (mLog.isDebugEnabled()) {
                    mLog.log(LogCode.DBG_DEBUG, "[" + mName + "] on project '" + mServerProject + "': terminated by error, "
                            + (mCaseQueue.size() + (caseObject == null ? 0 : 1)) + " messages are lost");
                }
                mCaseQueue.clear();
            }
        }
    }

    private String getSubject(Map<String, Object> values) {
        if (mSubjectVariables.length == 0) {
            // subject was already prepared during startup
            return mSubjectFormatter.format();
        }
        int valueCount = mSubjectVariables.length;
        Object[] vars = new Object[valueCount];
        for (int i = 0; i < valueCount; i++) {
            Object value = values.get(mSubjectVariables[i]);
            vars[i] = (value == null) ? "" : value.toString().trim();
        }
        return mSubjectFormatter.format(vars);
    }

    private void generateCase(CaseObject caseObject) {
        double slaValue = caseObject.getCaseValue();
        int caseIndex = caseObject.getCaseIndex();
        assert(caseIndex >= 0);

        StringBuilder message = new StringBuilder();
        message.append("CaseTrigger      = ").append(mTrigger);
        String caseTrigger, triggerValue;
        synchronized (DECIMAL_FORMAT) {
            caseTrigger = DECIMAL_FORMAT.format(mTriggerValue[caseIndex]);
            triggerValue = DECIMAL_FORMAT.format(slaValue);
        }
        message.append("\nCaseTriggerValue = ").append(caseTrigger).append("   (").append(caseIndex + 1).append(". queue)\n  ==> value: ").append(triggerValue).append(" generated manual intervention\n");

        Transaction trxCopy = caseObject.getTransaction();
        Map<String, Object> values = trxCopy.getValues();

        String[] includes;
        if (mInclude.length > 0) {
            includes = mInclude;
        } else {
            List<String> list = new ArrayList<>(values.size());
            Set<String> treeSet = new TreeSet<>(values.keySet());
            for (String varName : treeSet) {
                if (mExclude.length == 0 || Arrays.binarySearch(mExclude, varName) < 0) {
                    list.add(varName);
                }
            }
            includes = list.toArray(new String[0]);
        }
        int alignLength = 0;
        for (String varName : includes) {
            int nameLength = (varName == null) ? 0 : varName.length();
            if (nameLength > alignLength) {
                alignLength = nameLength;
            }
        }
        if (alignLength > 0) {
            message.append("\n\n  Project variable listing:\n  =========================\n");
            for (String includeName : includes) {
                int nameLength = (includeName == null) ? alignLength : (alignLength - includeName.length());
                Object objectValue = values.get(includeName);
                String value = (objectValue == null) ? "" : objectValue.toString().trim();
                message.append("  ").append(includeName);
                for (int i = 0; i < nameLength; i++) {
                    message.append(' ');
                }
                message.append(" = ").append(value).append("\n");
            }
        }

        String subject = getSubject(values);

        try {
            String recipient = mMailTo[caseIndex].getValueAsString(trxCopy);
            mMailer.send(mMailFrom, recipient, null, null, subject, message.toString(), null, null);
            mLog.log(LogCode.SRV_1102, mName, mServerProject, recipient);
        } catch (MailServerException exc) {
            mLog.log(LogCode.SRV_1103, mName, mServerProject, exc.getMessage());
        }
    }
}
