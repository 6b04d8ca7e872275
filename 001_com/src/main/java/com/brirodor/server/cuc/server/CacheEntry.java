/*
 * Holds one rsr configuration, keyed by name and revision, together with its xml bytes, edit and
 * confirmation data, status and comment. The Externalizable methods write and read the fields in
 * one fixed order. compareTo, equals and hashCode all rest only on name and revision, so two
 * entries that differ only in payload count as equal.
 */
package com.brirodor.server.cuc.server;

import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.TrxData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CacheEntry implements Comparable<CacheEntry>, Externalizable {
	
	/**
	 * Public no-argument constructor that Externalizable needs to create an instance before
	 * readExternal fills it.
	 */
	public CacheEntry() {
	}
	
	public CacheEntry(String pName, int pRevision) {
		mName = pName;
		mRevision= pRevision;
	}
	
	public CacheEntry(String pName, int pRevision, byte[] pRsrBytes,
			TrxData pEdited, TrxData pConfirmed, Status pStatus, String pComment) 
	{
		super();
		mName = pName;
		mRevision = pRevision;
		mRsrBytes = pRsrBytes;
		mEdited = pEdited;
		mConfirmed = pConfirmed;
		mStatus = pStatus;
		mComment = pComment;
	}

	/** name and revision are the unique identifiers of the rsr configuration */
	public String mName = null;
	public int mRevision = 0;

	/** rsr xml file as byte buffer */
	public byte[] mRsrBytes = null;

	/** edit data of last change */
	public TrxData mEdited = null;

	/** confirmation data of last change */
	public TrxData mConfirmed = null;

	/** status of the rsr configuration */
	public Status mStatus = Status.UNKNOWN;

	/** comment set by the occ manager to inform agents about the updated */
	public String mComment = null;
	
	/**
	 * Field order here must stay identical to readExternal; the status goes out as its int value
	 * and comes back through Status.get.
	 */
	@Override
	public void writeExternal(ObjectOutput pOut) throws IOException {
		pOut.writeObject(mName);
		pOut.writeInt(mRevision);
		pOut.writeObject(mRsrBytes);
		TrxData.writeExternalNullable(pOut, mEdited);
		TrxData.writeExternalNullable(pOut, mConfirmed);
		pOut.writeInt(mStatus.getValue());
		pOut.writeObject(mComment);
	}

	@Override
	public void readExternal(ObjectInput pIn) throws IOException,
			ClassNotFoundException 
	{
		mName = (String) pIn.readObject();
		mRevision = pIn.readInt();
		mRsrBytes = (byte[]) pIn.readObject();
		mEdited = TrxData.readExternalNullable(pIn);
		mConfirmed = TrxData.readExternalNullable(pIn);
		mStatus = Status.get(pIn.readInt());
		mComment = (String) pIn.readObject();
	}

	@Override
	public int compareTo(CacheEntry pO) {
		// Orders by name first, then by revision: ("a",2) against ("a",5) gives -3, while ("b",1)
		// against ("a",9) is decided by the names alone. A null name on this entry throws a
		// NullPointerException here.
		int r = mName.compareTo(pO.mName);
		if (r == 0) {
			r = mRevision - pO.mRevision;
		}
		return r;
	}
	
	@Override
	public boolean equals(Object pObj) {
		return pObj instanceof CacheEntry && compareTo((CacheEntry) pObj) == 0;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + mName.hashCode();
		result = prime * result + mRevision;
		return result;
	}
}
