/*
 * Lists the payload types, each identified on the wire by its name cut or padded to four bytes by
 * getFilledString.
 */
package com.brirodor.server.rsc.protocol;

import java.util.Arrays;

public enum ProtocolType {

	TXT,
	XML,
	ZIP,
	BIN
	;

	public static final int IDENTIFIER_LEN = 4;

	public byte[] getBytes() {

		return mBytes;
	}

	/**
	 * Matches exact bytes in declaration order; unknown input yields null, and null input throws.
	 */
	public static ProtocolType valueOf(byte[] pBytes) {

		if (pBytes == null) {
			throw new NullPointerException();
		}

		ProtocolType selectedType = null;
		for (ProtocolType type : values()) {
			if (Arrays.equals(pBytes, type.mBytes)) {
				selectedType = type;
				break;
			}
		}

		return selectedType;
	}

	private final byte[] mBytes = Protocol.getFilledString(name(), IDENTIFIER_LEN);
}
