package com.brirodor.dataformat.core;

/**
 * <p>
 * A fixed-size sequence of bits.
 * </p>
 * <p>
 * Indices of bits, stored in the array, start at 0, and the bit's position in
 * the array with the array having {@code n} bits is between 0 (inclusive) and
 * {@code n-1} (inclusive).
 * </p>
 */
public class BitArray {

	private final boolean[] mBitmap;

	/**
	 * The array is wrapped without copying, so set and the caller's array see each other's
	 * changes.
	 */
	public BitArray(boolean[] bitmap) {
		mBitmap = bitmap;
	}

	public boolean get(int i) {
		if (i < 0 || i >= mBitmap.length) throw new IndexOutOfBoundsException(
				"index " + i + " is out of bounds (0 <= index < " + mBitmap.length + ")");
		return mBitmap[i];
	}

	public void set(int i, boolean v) {
		if (i < 0 || i >= mBitmap.length) throw new IndexOutOfBoundsException(
				"index " + i + " is out of bounds (0 <= index < " + mBitmap.length + ")");
		mBitmap[i] = v;
	}
	
	public int size() {
		return mBitmap.length;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// Bit 0 comes first. For example, {true, false, true} prints as "101".
		for (boolean a : mBitmap) b.append(a ? '1' : '0');
		return b.toString();
	}

}
