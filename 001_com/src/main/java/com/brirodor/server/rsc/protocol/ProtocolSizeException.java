/*
 * Signals that a package exceeds the configured maximum transfer size.
 */
package com.brirodor.server.rsc.protocol;

@SuppressWarnings("serial")
public class ProtocolSizeException extends ProtocolException {

	public ProtocolSizeException(String pMessage, int pPackageID) {

		super(pMessage, pPackageID);
	}
}
