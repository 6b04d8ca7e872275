package com.brirodor.server.cuc.backwardsCompatibility;

import com.brirodor.server.cuc.Status;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents information about a client use case, such as name, version, etc.
 */
public class MetaData implements Comparable<MetaData>, Serializable
{
    /**
     * Must stay fixed, or previously serialized meta data no longer deserializes.
     */
    private static final long serialVersionUID = 607607377L;

    /**
     * CUC Database version. Note: a different format will require additional
     * coding to read (and write) meta data objects in different versions.
     */
    private static final int CURRENT_VERSION = 3;

    /** the meta data format version */
    private int mVersion   = CURRENT_VERSION;

    /** the CUC name */
    private String mName     = null;

    /** the CUC revision */
    private int mRevision = 0;

    /** the CUC status */
    private int mStatus       = Status.CHALLENGER.getValue();

    /** version of the CUC library parser used by the CUC object */
    private int mCucVersion = 0;

    /** the last change */
    private TrxData mLastChange = null;

    /** when the use case was made available for price proposals */
    private TrxData mRfP = null;

    /** when the use case confirmed as containing everything required */
    private TrxData mConfirmed = null;

    /** when the use case was retired (no longer available for approvals) */
    private TrxData mRetired = null;
    
	/**
	 * Simulation fields are only read for format version 2 and later. Version 1 data leaves them
	 * as empty strings.
	 */
	private String mSimTitle =  "";
    private String mSimEmail =  "";
    private String mSimTimestamp = "";
    private String mSimResult = "";

    /** comments for the CUC */
    private String mComment = "";

    /** which version of the client use case client was used for the use case? */
    private String mClientRelease = null;

    /** the client's license number for usage of the client use case client */
    private String mClientLicNumber = null;

    /**
     * Read the meta data fields; simulation fields exist from version 2 on.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Order must match writeObject exactly. The version comes first because it decides whether
        // the simulation fields follow.
        mVersion          = in.readInt();
        mName             = (String) in.readObject();
        mRevision         = in.readInt();
        mStatus           = in.readInt();
        mCucVersion       = in.readInt();
        mLastChange       = TrxData.externalRead(in);
        mRfP              = TrxData.externalRead(in);
        mConfirmed        = TrxData.externalRead(in);
        mRetired          = TrxData.externalRead(in);
        mComment          = (String) in.readObject();
        mClientRelease    = (String) in.readObject();
        mClientLicNumber  = (String) in.readObject();
        // Version 1 data ends after the client license number.
        if( mVersion > 1 )
        {
        	mSimTitle		= (String) in.readObject();
        	mSimEmail		= (String) in.readObject();
        	mSimTimestamp   = (String) in.readObject();
        	mSimResult   	= (String) in.readObject();        	
        }
    }

    private void writeObject(final ObjectOutputStream out) throws IOException
    {
        // Whatever version was read, output always uses the current layout, and mVersion on this
        // object is raised to match.
        if (mVersion != CURRENT_VERSION){
        	mVersion = CURRENT_VERSION;
        }
        out.writeInt(mVersion);
        out.writeObject(mName);
        out.writeInt(mRevision);
        out.writeInt(mStatus);
        out.writeInt(mCucVersion);
        // A missing TrxData is written as two nulls, taking the same two slots as its by/on pair.
        if( mLastChange != null )
        {
        	mLastChange.externalWrite(out);
        }
        else
        {
        	out.writeObject(null); 	
        	out.writeObject(null);
        }
        if( mRfP != null )
        {
        	mRfP.externalWrite(out);
        }
        else
        {
        	out.writeObject(null); 	
        	out.writeObject(null);
        }
        if( mConfirmed != null )
        {
        	mConfirmed.externalWrite(out);
        }
        else
        {
        	out.writeObject(null); 	
        	out.writeObject(null);
        }
        if( mRetired != null )
        {
        	mRetired.externalWrite(out);
        }
        else
        {
        	out.writeObject(null); 	
        	out.writeObject(null);
        }
        out.writeObject(mComment);
        out.writeObject(mClientRelease);
        out.writeObject(mClientLicNumber);
        out.writeObject(mSimTitle);
        out.writeObject(mSimEmail);
        out.writeObject(mSimTimestamp);
        out.writeObject(mSimResult);
    }

    /**
     * Lets code outside Java serialization write the same layout onto a stream.
     */
    public void externalWrite( final ObjectOutputStream out ) throws IOException {
    	writeObject(out);
    }

    @Override
    public int compareTo(final MetaData other)
    {
        // Null names sort before any non-null name. Two null names compare equal and fall through
        // to the revision.
        int result = mName == null ? other.mName == null ? 0 : -1 : other.mName == null ? 1
                : mName.compareTo(other.mName);
        if (result == 0)
        {
            // For the same name, the lower revision sorts first, e.g. "a" rev 2 before "a" rev 5.
            result = mRevision - other.mRevision;
        }
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Only name and revision count. Status, comments and timestamps are ignored.
        return obj instanceof MetaData && compareTo((MetaData)obj) == 0;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals. A null name with revision 4 gives 31*(31*17)+4 =
        // 16341.
        return 31 * (31 * 17 + (mName == null ? 0 : mName.hashCode())) + mRevision;
    }
}
