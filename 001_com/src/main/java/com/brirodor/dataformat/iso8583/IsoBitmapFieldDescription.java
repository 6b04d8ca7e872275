package com.brirodor.dataformat.iso8583;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.DataType;

import java.util.Arrays;

/**
 * Describes a fixed-length 64-bit bitmap with no length prefix.
 */
public class IsoBitmapFieldDescription
extends IsoFieldDescription<boolean[]> {

	/** The size of the bitmap default value */
	public static final int BITMAP_SIZE = 64;


	/**
	 * Creates a new instance.
	 * 
	 * @param idx          the index of the field within the ISO message.
	 * @param description  the description of the field.
	 * @param dataType     the data type of the field.
	 */
	public IsoBitmapFieldDescription(
			int idx,
			String description,
			DataType<boolean[]> dataType) {
		// A null length encoder means fixed length. The maximal length is whatever the data type
		// reports for a 64-bit bitmap.
		super(idx, description, dataType, null, dataType.getLength(new boolean[BITMAP_SIZE]));
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.iso8583.IsoFieldDescription#newField()
	 */
	@Override
	public IsoBitmapField newField() {
		return new IsoBitmapField(this, BITMAP_SIZE);
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.iso8583.IsoFieldDescription#checkValue(Object)
	 */
	@Override
	public void checkValue(boolean[] bitmap)
	throws DataFormatException {
		// Replaces the base check entirely: only the array length is tested, and a null bitmap
		// throws NullPointerException.
		if (bitmap.length != BITMAP_SIZE) {
			throw new DataFormatException(
				"the length '"
				+ bitmap.length
				+ "' of the BITMAP '"
				+ Arrays.toString(bitmap)
				+ "' does not match expected length '"
				+ BITMAP_SIZE
				+ "'");
		}
	}
}
