/*
 * Operators for option variables; the single constant has id 401 under the OPTION type id 400.
 */
package com.brirodor.server.rule.operators;

public enum OptionOperator implements Operator<String> {

    EQUALS_OPTION(401) {
        @Override
        public boolean evaluate(final String var, final String op) {
            // Evaluation always throws UnsupportedOperationException; only the id lookup is
            // usable.
            throw new UnsupportedOperationException();
        }
    };

    private final int mOperatorId;

    OptionOperator(int operatorId) {
        mOperatorId = operatorId;
    }

    @Override
    public int getId() {
        return mOperatorId;
    }

    /**
     * Linear scan; any id other than 401 throws UnknownOperatorException.
     */
    public static OptionOperator getById(int id) throws UnknownOperatorException {
        for (final OptionOperator optionOperator : OptionOperator.values()) {
            if (optionOperator.getId() == id) {
                return optionOperator;
            }
        }
        throw new UnknownOperatorException("invalid operator id: " + id);
    }
}
