/*
 * Reads a numeric trigger variable from each transaction and maps it to one of several mail
 * queues. It hands a read-only transaction copy to a CaseGeneration worker, which composes and
 * sends the mail on its own thread. The constructor builds that worker, which validates the
 * configuration and starts its thread, and gathers every variable the mail reads. Per transaction,
 * the trigger is consumed whenever it is present, and the subject and included variables are
 * consumed once a case is handed over.
 */
package com.brirodor.server.plugin.caseGeneration;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.runtime.VariableCategorical;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

public class CaseGenerationPlugin extends AbstractPlugin<Void> {

    private final Logger mLog;
    private final String mName;
    private final String mServerProject;
    private final CaseGeneration mCaseGeneration;
    private final String mTriggerVariable;
    private final String[] mCaseVariables;


    public CaseGenerationPlugin(PluginConfiguration cfg) throws ConfigurationException {
        super(cfg);

        mLog = getLogger();
        mName = cfg.getName();
        mServerProject = cfg.getServerProject();

        mCaseGeneration = new CaseGeneration(cfg, mLog);
        mTriggerVariable = mCaseGeneration.getTrigger();

        // Subject placeholders and Include names are the variables consumed after a case. When
        // Include is empty, the mail lists all non-excluded values, but only the subject variables
        // are consumed.
        List<String> caseVariables = new ArrayList<>();
        String[] subjectVariables = mCaseGeneration.getSubjectVariables();
        for (String subjectVariable : subjectVariables) {
            caseVariables.add(subjectVariable);
        }
        String[] includes = mCaseGeneration.getInclude();
        for (String includeName : includes) {
            caseVariables.add(includeName);
        }
        mCaseVariables = caseVariables.toArray(new String[0]);
    }


    @Override
    public Void onProcess(Transaction trx) throws CheckedPluginException, InterruptedException {
        Object triggerValue = trx.getValue(mTriggerVariable);
        if (triggerValue != null) {
            trx.setConsumed(mTriggerVariable);
            // A categorical value is unwrapped to its object value; a null object value means no
            // case is created.
            if (triggerValue instanceof VariableCategorical.Value) {
                Object objectValue = ((VariableCategorical.Value) triggerValue).getObjectValue();
                if (objectValue == null) {
                    return null;
                }
                triggerValue = objectValue;
            }
            // get double representation
            double slaValue;
            if (triggerValue instanceof Number) {
                slaValue = ((Number) triggerValue).doubleValue();
            } else {
                try {
                    slaValue = Double.parseDouble(triggerValue.toString());
                } catch (NumberFormatException exc) {
                    handleError(trx, "invalid case trigger " + mTriggerVariable + ": '" + triggerValue + "'");
                    return null;
                }
            }
            // With three queues and no CaseTriggerValue, the thresholds are 0.5, 1.5 and 2.5. So
            // 1.7 gives index 1, 3.0 gives 2, and 0.3 gives -1, which means no case.
            int caseIndex = mCaseGeneration.getCaseIndex(slaValue);
            if (caseIndex < 0) {
                return null;
            }
            Parameter mailTo = mCaseGeneration.getCaseAddress(caseIndex);
            Object addressObj = mailTo.getValue(trx);
            if (addressObj == null) {
                mLog.log(LogCode.SRV_1101, mName, mServerProject, mailTo.getVariableName());
                return null;
            }
            // create read-only copy of transaction for case generation
            // and consume the included variables now
            mCaseGeneration.createCase(trx.copy(Transaction.CopyStrategy.READ_ONLY), slaValue, caseIndex);
            for (String caseVariable : mCaseVariables) {
                trx.setConsumed(caseVariable);
            }
        }
        return null;
    }

    @Override
    public void terminate() {
        super.terminate();
        // Only the instance that is mModel stops the worker thread, which drains the cases still
        // queued before it exits.
        if (this == mModel) {
            mCaseGeneration.terminate();
        }
    }
}
