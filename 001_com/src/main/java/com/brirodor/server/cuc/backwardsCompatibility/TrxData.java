package com.brirodor.server.cuc.backwardsCompatibility;

import com.elsatra.FormatedDateTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Transaction context - encapsulates information about who & when for any
 * transaction.
 */

public class TrxData implements Serializable
{
    private static final long serialVersionUID = -735845054L;

    private String mBy = null;
    private FormatedDateTime mOn = null;

    /**
     * The serialized form is just the two fields, by then on. The order must match writeObject.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        mBy = (String)in.readObject();
        mOn = (FormatedDateTime)in.readObject();
    }

    private void writeObject(final ObjectOutputStream out ) throws IOException
    {
        out.writeObject(mBy);
        out.writeObject(mOn);
    }

    /**
     * Package-visible so MetaData can inline these two objects into its own stream.
     */
    void externalWrite( final ObjectOutputStream out ) throws IOException {
    	writeObject(out);
    }

    /**
     * Reads the two objects externalWrite writes; the two nulls MetaData writes for a missing
     * TrxData give null.
     */
    static TrxData externalRead( final ObjectInputStream in ) throws IOException, ClassNotFoundException {
    	final TrxData data = new TrxData();
    	data.readObject(in);
    	return (data.mBy == null && data.mOn == null) ? null : data;
    }
}
