package com.brirodor.server.rsc.command.bulksimulation.definition;

import com.elsatra.common.SysTool;

/**
 * This enum contains all supported filtering types for BriroDor simulation
 * filtering.
 */
public enum FilterOperation {

    /** Equal */
    EQUAL("="),

    /** Not equal */
    NOT_EQUAL("<>"),

    /** Smaller */
    SMALLER("<"),

    /** Greater */
    GREATER(">"),

    /** Smaller or equal */
    SMALLER_OR_EQUALS("<="),

    /** Greater or equal */
    GREATER_OR_EQUALS(">="),

    /** Value is null */
    IS_NULL("IS NULL"),

    /** Value is not null */
    IS_NOT_NULL("IS NOT NULL"),

    /** Value is in set of values */
    IN("IN");

    /** String representation in SQL and logging */
    private String mToString;

    /**
     * Constructor.
     *
     * @param toString the string representation in SQL and logging
     */
    private FilterOperation(String toString) {
        mToString = toString;
    }

    /**
     * Returns a Filter operation instance based on its string representation in
     * SQL and logging.
     *
     * @param toString the string representation of the filter operation
     * @return the corresponding filter operation instance
     * @throws IllegalArgumentException if no filter operation can be
     *         mapped to the given string
     */
    public static FilterOperation get(String toString)
            throws IllegalArgumentException {
        FilterOperation[] values = values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].mToString.equals(toString)) {
                return values[i];
            }
        }

        throw new IllegalArgumentException("invalid FilterOperation: "
                + toString);
    }

    /**
     * Returns whether the given filter value is valid for this filter
     * operation.
     *
     * @param value the given filter value
     * @return whether the given filter value is valid for this filter operation
     */
    public boolean isValidValue(String value) {
        switch (this) {
        case IS_NULL:
        case IS_NOT_NULL:
            // no value
            return value == null;

        case IN:
            // at least one value
            String[] tokens = SysTool.getTokensTrimmed(value, ",");
            return tokens != null && tokens.length > 0;

        default:
            // any string value
            return value != null;
        }
    }

    @Override
    public String toString() {
        return mToString;
    }
}
