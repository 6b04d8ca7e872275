/*
 * Records who performed a transaction and when; the one-argument constructor stamps it with a new
 * FormatedDateTime. The static read and write pair store it as two objects, user then timestamp,
 * and turn a null TrxData into two nulls and back, so both must be used in the same order on a
 * stream.
 */
package com.brirodor.server.cuc;

import com.elsatra.FormatedDateTime;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Transaction context - encapsulates information about who & when for any
 * transaction.
 */

public class TrxData
{
    public TrxData(String by, FormatedDateTime on)
    {
        mBy = by;
        mOn = on;
    }

    public TrxData(String by)
    {
        this(by, new FormatedDateTime());
    }

    public static TrxData readExternalNullable(ObjectInput in) throws IOException, ClassNotFoundException
    {
        String by = (String)in.readObject();
        FormatedDateTime on = (FormatedDateTime)in.readObject();
        // Gives null only when both objects read are null; a record with just one part set still
        // yields a TrxData.
        return by != null || on != null ? new TrxData(by, on) : null;
    }

    public static void writeExternalNullable(ObjectOutput out, TrxData trx) throws IOException
    {
        out.writeObject(trx == null ? null : trx.mBy);
        out.writeObject(trx == null ? null : trx.mOn);
    }

    public String getBy()
    {
        return mBy;
    }

    public String getOn()
    {
        // Returns the timestamp's string form, or null when no time was recorded.
        return mOn != null ? mOn.toString() : null;
    }

    public boolean isBy(String by)
    {
        return mBy.equals(by);
    }

    private final String mBy;
    private final FormatedDateTime mOn;
}
