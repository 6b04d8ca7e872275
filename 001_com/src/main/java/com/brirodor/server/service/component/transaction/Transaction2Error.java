/*
 * Passes requests to the child unchanged and turns any response carrying an error message into a
 * ComponentException, so only responses without an error message reach the parent.
 */
package com.brirodor.server.service.component.transaction;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;

public class Transaction2Error extends AbstractComponent<Transaction, Transaction> {

    public Transaction2Error(Configuration configuration, Component<Transaction, ?, ?> parent) {
        super(configuration, parent);
    }

    @Override
    public void request(Transaction transaction) throws ComponentException {
        mChild.request(transaction);
    }

    @Override
    public void response(Transaction transaction) throws ComponentException {
        final String errorMsg = transaction.getErrorMsg();
        // Any non-null message, even an empty one, raises the exception instead of forwarding.
        if (errorMsg != null) {
            throw new ComponentException(errorMsg);
        }
        mParent.response(transaction);
    }
}
