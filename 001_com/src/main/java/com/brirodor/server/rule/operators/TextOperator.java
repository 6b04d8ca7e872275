/*
 * String operators for text variables, with ids 101 to 108 under the TEXT type id 100. Equality
 * ignores case. The contains, starts-with and ends-with tests lower-case the variable in the
 * English locale and use the operand exactly as passed. Each NOT_ constant returns the negation of
 * its positive counterpart, so changing a positive test also changes its negation.
 */
package com.brirodor.server.rule.operators;

import java.util.Locale;

public enum TextOperator implements Operator<String> {

    EQUALS_TEXT(101) {
        @Override
        public boolean evaluate(final String var, final String op) {
            // Case-insensitive, so "Abc" equals "aBC".
            return var.equalsIgnoreCase(op);
        }
    },
    NOT_EQUALS_TEXT(102) {
        @Override
        public boolean evaluate(final String var, final String op) {
            return !EQUALS_TEXT.evaluate(var, op);
        }
    },
    CONTAINS_TEXT(103) {
        @Override
        public boolean evaluate(final String var, final String op) {
            // The English locale keeps lower-casing independent of the default locale; for
            // example, "Hello World" contains "lo w".
            return var.toLowerCase(Locale.ENGLISH).contains(op);
        }
    },
    NOT_CONTAINS_TEXT(104) {
        @Override
        public boolean evaluate(final String var, final String op) {
            return !CONTAINS_TEXT.evaluate(var, op);
        }
    },
    STARTS_WITH_TEXT(105) {
        @Override
        public boolean evaluate(final String var, final String op) {
            // "Prefix" starts with "pre" because var is lower-cased first.
            return var.toLowerCase(Locale.ENGLISH).startsWith(op);
        }
    },
    NOT_STARTS_WITH_TEXT(106) {
        @Override
        public boolean evaluate(final String var, final String op) {
            return !STARTS_WITH_TEXT.evaluate(var, op);
        }
    },
    ENDS_WITH_TEXT(107) {
        @Override
        public boolean evaluate(final String var, final String op) {
            return var.toLowerCase(Locale.ENGLISH).endsWith(op);
        }
    },
    NOT_ENDS_WITH_TEXT(108) {
        @Override
        public boolean evaluate(final String var, final String op) {
            return !ENDS_WITH_TEXT.evaluate(var, op);
        }
    };

    private final int mOperatorId;

    TextOperator(int operatorId) {
        mOperatorId = operatorId;
    }

    @Override
    public int getId() {
        return mOperatorId;
    }

    /**
     * Linear scan; an unknown id throws UnknownOperatorException.
     */
    public static TextOperator getById(int id) throws UnknownOperatorException {
        for (final TextOperator textOperator : TextOperator.values()) {
            if (textOperator.getId() == id) {
                return textOperator;
            }
        }
        throw new UnknownOperatorException("invalid operator id: " + id);
    }
}
