/*
 * Stamps each transaction with the name of the file being processed and, optionally, a running
 * record counter before passing it to the child. The file name and starting counter come in
 * through handleProperty, and finish clears them, so each file must deliver these properties
 * again. Responses go to the parent unchanged.
 */
package com.brirodor.server.service.component.transaction;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.shared.configuration.Configuration;

import java.io.File;

public class FileName2Transaction extends AbstractComponent<Transaction, Transaction> {

    private static final String CFG_FILENAME_VARIABLE = "FileNameVariable";
    private static final String CFG_COUNTER_VARIABLE = "CounterVariable";

    private final String mFileNameVariable;
    private final String mCounterVariable;

    private String mFileName;
    private long mCounter;

    public FileName2Transaction(Configuration configuration, Component<Transaction, ?, ?> parent) {
        super(configuration, parent);

        // Both names are read without a default; a null name turns that stamp off.
        mFileNameVariable = configuration.getTrimmedValue(CFG_FILENAME_VARIABLE);
        mCounterVariable = configuration.getTrimmedValue(CFG_COUNTER_VARIABLE);
    }

    @Override
    public void handleProperty(Object property, Object value) throws ComponentException {
        super.handleProperty(property, value);

        if (property == ComponentProperties.fileProperty) {
            mFileName = ((File) value).getName();
        } else if (property == ComponentProperties.skipRecords) {
            // Starting from the skip count keeps numbering continuous on a resumed file, for
            // example skip 100 gives the first transaction 100.
            mCounter = (Long) value;
        }
    }

    @Override
    public void request(Transaction transaction) throws ComponentException {
        // mFileName is set only through the file property, so transactions arriving without it are
        // rejected.
        if (mFileName == null) {
            throw new ComponentException(FileName2Transaction.class.getSimpleName() + " can only be used within a file service");
        }

        if (mFileNameVariable != null) {
            transaction.set(mFileNameVariable, mFileName);
        }

        if (mCounterVariable != null) {
            // Post-increment gives the transaction the current value before advancing, so
            // numbering runs 0, 1, 2 on a fresh file.
            transaction.set(mCounterVariable, mCounter++);
        }

        mChild.request(transaction);
    }

    @Override
    public void response(Transaction transaction) throws ComponentException {
        mParent.response(transaction);
    }

    @Override
    public void finish() throws ComponentException {
        try {
            super.finish();
        } finally {
            // Reset even if super.finish throws.
            mFileName = null;
            mCounter = 0;
        }
    }
}
