/*
 * Holds, in final fields, one case passed from CaseGenerationPlugin to the CaseGeneration worker
 * thread: a read-only transaction copy, the triggering SLA value and the chosen queue index.
 */
package com.brirodor.server.plugin.caseGeneration;

import com.brirodor.server.core.Transaction;

class CaseObject {

    private final Transaction mTrx;
    private final double mCaseValue;
    private final int mCaseIndex;

    CaseObject(Transaction trx, double caseValue, int caseIndex) {
        mTrx = trx;
        mCaseValue = caseValue;
        mCaseIndex = caseIndex;
    }

    Transaction getTransaction() {
        return mTrx;
    }

    double getCaseValue() {
        return mCaseValue;
    }

    int getCaseIndex() {
        return mCaseIndex;
    }
}
