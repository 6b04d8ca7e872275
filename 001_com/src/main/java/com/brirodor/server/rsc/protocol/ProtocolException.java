/*
 * Checked exception for protocol errors that carries the package id involved, 0 when none is
 * given.
 */
package com.brirodor.server.rsc.protocol;

@SuppressWarnings("serial")
public class ProtocolException
		extends Exception {

	private final int mPackageID;

	public ProtocolException(String pMessage) {

		this(pMessage, 0);
	}

	public ProtocolException(String pMessage, int pPackageID) {

		super(pMessage);
		mPackageID = pPackageID;
	}

	public int getPackageId() {

		return mPackageID;
	}
}
