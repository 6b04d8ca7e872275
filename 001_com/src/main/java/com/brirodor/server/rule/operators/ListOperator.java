/*
 * Operators for list variables, with ids 301 and 302 under the LIST type id 300.
 */
package com.brirodor.server.rule.operators;

public enum ListOperator implements Operator<String> {

    /**
     * Both list operators can be resolved by id, but calling evaluate on either throws
     * UnsupportedOperationException.
     */
    ELEMENT_OF_LIST(301) {
        @Override
        public boolean evaluate(final String var, final String op) {
            throw new UnsupportedOperationException();
        }
    },
    NOT_ELEMENT_OF_LIST(302) {
        @Override
        public boolean evaluate(final String var, final String op) {
            throw new UnsupportedOperationException();
        }
    };

    private final int mOperatorId;

    ListOperator(int operatorId) {
        mOperatorId = operatorId;
    }

    @Override
    public int getId() {
        return mOperatorId;
    }

    /**
     * Linear scan; an unknown id throws UnknownOperatorException.
     */
    public static ListOperator getById(int id) throws UnknownOperatorException {
        for (final ListOperator listOperator : ListOperator.values()) {
            if (listOperator.getId() == id) {
                return listOperator;
            }
        }
        throw new UnknownOperatorException("invalid operator id: " + id);
    }
}
