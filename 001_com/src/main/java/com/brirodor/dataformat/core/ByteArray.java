/*
 * Wraps a non-null byte array so it can be compared, hashed and printed by content. equals and
 * hashCode use the bytes' contents, and toString renders each byte in hex through EncoderUtils.
 */
package com.brirodor.dataformat.core;

import java.util.Arrays;

/**
 * A read-only wrapper for a byte array that implements equals(), hashCode() and
 * toString().
 */
public class ByteArray implements Comparable<ByteArray> {

	private final byte[] mBytes;
	
	public ByteArray(byte[] bytes) {
		if (bytes == null) throw new NullPointerException();
		mBytes = bytes;
	}
	
	public byte get(int i) {
		return mBytes[i];
	}
	
	public byte[] getArray() {
		return mBytes;
	}
	
	public int size() {
		return mBytes.length;
	}
	
	/**
	 * Orders by length first, then by the first differing byte taken as a signed value: 0x7F
	 * against 0x80 gives 127 - (-128) = 255, so 0x80 sorts first; a null other sorts before this.
	 */
	public int compareTo(ByteArray other) {
		if (this == other) return 0;
		if (other == null) return 1;
		int length1 = mBytes.length;
		int length2 = other.mBytes.length;
		if (length1 > length2) return 1;
		if (length1 < length2) return -1;
		for (int i = 0; i < length1; i++) {
			int diff = (int) mBytes[i] - (int) other.mBytes[i];
			if (diff != 0) return diff;
		}
		return 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ByteArray && Arrays.equals(mBytes, ((ByteArray) obj).mBytes));
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(mBytes);
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (byte x : mBytes) EncoderUtils.appendByteAsHexString(b, x);
		return b.toString();
	}

}
