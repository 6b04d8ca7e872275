package com.brirodor.server.cuc;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

/**
 * Class encapsulates CUC revision and also provides method
 * to convert the string representation of a number into an integer.
 * Invalid revisions have a int value of zero.
 */

public class Revision implements Comparable<Revision>
{
    private static final Logger LOG = Logger.getLogger(Revision.class);

    private final int mRevisionValue;
    private final String mRevisionString;

    /**
     * Create a revision using an integer.
     * @param revision  The integer value of the revision.
     */
    public Revision(int revision)
    {
        mRevisionValue = revision;
        // The text is rebuilt from the number, so new Revision("007") prints as "7".
        mRevisionString = String.valueOf(mRevisionValue);
    }

    /**
     * Parse a string representation of the revision.
     * @param revision the numerical value of the revision
     */
    public Revision(String revision)
    {
        // A null, empty or non-numeric string becomes revision 0, which isValid reports as
        // invalid.
        this(parseRevision(revision));
    }

    public int getRevisionValue()
    {
        return mRevisionValue;
    }

    public boolean isValid()
    {
        // Zero and negative revisions both count as invalid, so "-3" parses but is not valid.
        return mRevisionValue > 0;
    }

    public int compareTo(Revision other)
    {
        return mRevisionValue - other.mRevisionValue;
    }

    public boolean equals(Object obj)
    {
        // Equality depends only on the numeric value, matching compareTo, so "007" and "7" are
        // equal.
        return obj instanceof Revision && compareTo((Revision)obj) == 0;
    }

    public int hashCode()
    {
        // Equal revisions share the same int, which keeps this consistent with equals.
        return mRevisionValue;
    }

    public String toString()
    {
        return mRevisionString;
    }

    // -- internal methods --------------------------------------------------

    /**
     * Convenience method converts a numerical string into an integer.
     * If the string cannot be converted an Illegal number format exception
     * is caught and an invalid revision number (0) is returned.
     * @param revision  The numerical value.
     * @return  The integer value of the supplied string.
     */
    private static int parseRevision(String revision)
    {
        if (revision == null || revision.isEmpty())
            return 0;
        try
        {
            // Surrounding spaces or a value beyond the int range also fail here, so " 5" yields 0.
            // A leading sign is accepted.
            return Integer.parseInt(revision);
        }
        catch (NumberFormatException ex)
        {
            LOG.log(LogCode.SRV_1062, revision);
            return 0;
        }
    }
}
