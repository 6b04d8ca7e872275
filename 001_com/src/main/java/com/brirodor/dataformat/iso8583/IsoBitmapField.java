package com.brirodor.dataformat.iso8583;

import com.brirodor.dataformat.core.DataFormatException;

/**
 * A bitmap field whose value is a boolean array. Bit n of the message bitmap is array slot n-1.
 */
public class IsoBitmapField
extends IsoField<boolean[]> {

	/**
	 * Creates a new instance.
	 * 
	 * @param fieldDescription  the description of the field.
	 * @param bitmapSize        the bitmap size to use.
	 */
	public IsoBitmapField(IsoBitmapFieldDescription fieldDescription, int bitmapSize) {
		super(fieldDescription);
		// initialize value
		try {
			// The description's checkValue accepts only BITMAP_SIZE entries, so any other size
			// fails here and surfaces as an unchecked exception.
			setValue(new boolean[bitmapSize]);
		} catch (DataFormatException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the bitmap bit for the given index.
	 * 
	 * @param index  the field index of the bit to return.
	 *               Valid values are 1 to {@link #size()} inclusively.
	 * 
	 * @return the bitmap bit for the given index.
	 * 
	 * @throws IndexOutOfBoundsException  for an invalid index.
	 */
	public boolean getBit(int index) {
		boolean[] bits = getValue();
		if (index < 1 || index > bits.length) {
			throw new IndexOutOfBoundsException(
				"index "
				+ index
				+ " is out of bounds (1 <= index <= "
				+ size()
				+ ")");
		}
		// Indexes are 1-based like ISO field numbers: bit 1 is slot 0 and bit 64 is slot 63.
		return bits[index - 1];
	}


	/**
	 * Sets the bitmap bit for the given index.
	 * 
	 * @param index  the field index of the bit to set.
	 *               Valid values are 1 to {@link #size()} inclusively.
	 * @param value  the new value of the bit.
	 * 
	 * @throws IndexOutOfBoundsException  for an invalid index.
	 */
	public void setBit(int index, boolean value) {
		boolean[] bits = getValue();
		if (index < 1 || index > bits.length) {
			throw new IndexOutOfBoundsException(
				"index "
				+ index
				+ " is out of bounds (1 <= index <= "
				+ size()
				+ ")");
		}
		// Writes into the stored array directly, which keeps its length and skips setValue.
		bits[index - 1] = value;
	}


	/**
	 * Returns the number of bits of the bitmap represented by this {@link IsoBitmapField}.
	 * 
	 * @return the number of bits of the bitmap represented by this {@link IsoBitmapField}.
	 */
	public int size() {
		return getValue().length;
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.iso8583.IsoField#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getDescription()).append(" = '");
		boolean[] bits = getValue();
		int i = 0;
		// Prints 64 bits as eight dash-separated groups of eight, e.g. '10000000-00000000-...'.
		for (int j = 0; j < 8; j++) {
			for (int k = 0; k < 8; k++) {
				builder.append(bits[i++] ? "1" : "0");
			}
			if (j < 7) {
				builder.append("-");
			}
		}
		builder.append("'");
		return builder.toString();
	}
}
