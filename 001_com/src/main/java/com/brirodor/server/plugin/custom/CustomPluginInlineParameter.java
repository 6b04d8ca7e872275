/*
 * Exposes one inline plugin argument to custom plugins; the argument is either a literal or the
 * name of a transaction variable. The transaction-taking getValue resolves a variable by reading
 * it through the passed transaction. When that transaction is a CustomTransaction, the variable is
 * also marked consumed. The no-argument getValue always returns the literal text.
 */
package com.brirodor.server.plugin.custom;

import com.brirodor.server.api.Transaction;
import com.brirodor.server.api.plugin.PluginInlineParameter;
import com.brirodor.server.core.Parameter;

public class CustomPluginInlineParameter implements PluginInlineParameter {
    private final Parameter mParam;

    public CustomPluginInlineParameter(final Parameter param) {
        mParam = param;
    }

    @Override
    public String getValue(final Transaction transaction) {
        return mParam.isLiteral() ? mParam.getLiteralValueAsString() : transaction.get(mParam.getVariableName());
    }

    @Override
    public String getValue() {
        return mParam.getLiteralValueAsString();
    }

    @Override
    public boolean isLiteral() {
        return mParam.isLiteral();
    }

    public String getName() {
        return mParam.getVariableName();
    }
}
