/*
 * Comparison operators for numeric variables, with ids 201 to 208 under the NUMBER type id 200.
 * Each constant overrides evaluate with a compareTo test of the variable against the operand. The
 * two element-of constants throw UnsupportedOperationException instead. getById turns a stored id
 * back into its constant.
 */
package com.brirodor.server.rule.operators;

import java.math.BigDecimal;

public enum NumberOperator implements Operator<BigDecimal> {

    EQUALS_NUMBER(201) {
        @Override
        public boolean evaluate(final BigDecimal var, final BigDecimal op) {
            // compareTo ignores scale, so 2.0 and 2.00 count as equal here, although
            // BigDecimal.equals would treat them as different.
            return var.compareTo(op) == 0;
        }
    },
    NOT_EQUALS_NUMBER(202) {
        @Override
        public boolean evaluate(final BigDecimal var, final BigDecimal op) {
            return var.compareTo(op) != 0;
        }
    },
    LT_NUMBER(203) {
        @Override
        public boolean evaluate(final BigDecimal var, final BigDecimal op) {
            // True only when var is strictly smaller, e.g. 3 against 5; 5 against 5 is false.
            return var.compareTo(op) < 0;
        }
    },
    LTEQ_NUMBER(204) {
        @Override
        public boolean evaluate(final BigDecimal var, final BigDecimal op) {
            return var.compareTo(op) <= 0;
        }
    },
    GT_NUMBER(205) {
        @Override
        public boolean evaluate(final BigDecimal var, final BigDecimal op) {
            return var.compareTo(op) > 0;
        }
    },
    GTEQ_NUMBER(206) {
        @Override
        public boolean evaluate(final BigDecimal var, final BigDecimal op) {
            return var.compareTo(op) >= 0;
        }
    },
    /**
     * Resolvable by id, but evaluating it throws, and the same holds for NOT_ELEMENT_OF_NUMBER.
     */
    ELEMENT_OF_NUMBER(207) {
        @Override
        public boolean evaluate(final BigDecimal var, final BigDecimal op) {
            throw new UnsupportedOperationException();
        }
    },
    NOT_ELEMENT_OF_NUMBER(208) {
        @Override
        public boolean evaluate(final BigDecimal var, final BigDecimal op) {
            throw new UnsupportedOperationException();
        }
    };

    private final int mOperatorId;

    NumberOperator(int operatorId) {
        mOperatorId = operatorId;
    }

    @Override
    public int getId() {
        return mOperatorId;
    }

    /**
     * Linear scan over the eight constants; an id such as 209 throws UnknownOperatorException.
     */
    public static NumberOperator getById(int id) throws UnknownOperatorException {
        for (final NumberOperator nonTextOperator : NumberOperator.values()) {
            if (nonTextOperator.getId() == id) {
                return nonTextOperator;
            }
        }
        throw new UnknownOperatorException("invalid operator id: " + id);
    }
}
