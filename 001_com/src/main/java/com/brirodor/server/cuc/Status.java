/*
 * Lists the life-cycle states of a CUC, each with a display name, a short code and an integer
 * value, and decides which state changes are allowed. Lookups by value or by name return UNKNOWN
 * instead of failing, and isValidChange holds the transition graph.
 */
package com.brirodor.server.cuc;

/**
 * This enum is used to describe the state of a CUC throughout its life cycle.
 */

public enum Status
{
    UNKNOWN("<unknown>", "ukn", 0),
    CHALLENGER("challenger", "chr", 1),
    RFP("rfp", "rfp", 2),
    OPERATIONAL("operational", "opl", 3),
    ARCHIVED("archived", "arc", 4),
    DELETED("deleted", "del", 5);

    /**
     * Scans all six constants in turn; a value with no match, such as 7 or -1, gives UNKNOWN.
     */
    public static Status get(int value)
    {
        for (Status status : values())
        {
            if (status.mValue == value)
                return status;
        }
        return UNKNOWN;
    }

    /**
     * Matches the constant name case-insensitively, not the display name or the code: "rfp" gives
     * RFP, while "chr", "<unknown>" or null give UNKNOWN.
     */
    public static Status get(String value)
    {
        if (value == null)
            return UNKNOWN;
        try
        {
            return valueOf(value.toUpperCase());
        }
        catch (IllegalArgumentException ex)
        {
            return UNKNOWN;
        }
    }

    /**
     * Staying in the same state is never a valid change. UNKNOWN and DELETED allow no change at
     * all, and RFP is the only state that can move back, to CHALLENGER.
     */
    public static boolean isValidChange(Status current, Status suggested)
    {
        if (current == suggested)
            return false;
        switch (current)
        {
            case CHALLENGER:
                return suggested == RFP || suggested == ARCHIVED || suggested == DELETED;
            case RFP:
                return suggested == CHALLENGER || suggested == OPERATIONAL;
            case OPERATIONAL:
                return suggested == ARCHIVED || suggested == DELETED;
            case ARCHIVED:
                return suggested == DELETED;
            default:
                return false;
        }
    }

    private final String mName;
    private final String mCode;
    private final int mValue;

    Status(String name, String code, int value)
    {
        mName = name;
        mCode = code;
        mValue = value;
    }

    public String getCode()
    {
        return mCode;
    }

    public int getValue()
    {
        return mValue;
    }

    public String toString()
    {
        return mName;
    }
}
