package com.brirodor.dataformat.iso8583;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.DataType;
import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.core.FieldDescription;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains the description and size restrictions of an ISO message field.
 * 
 * @param <T>  the data type of the field value.
 */
public class IsoFieldDescription<T>
implements FieldDescription<T> {

	/** Index of the ISO field. */
	private final int mIdx;

	/** Textual description of the field. */
	private final String mDescription;

	/** The size of the field prefix. */
	private final int mPrefixSize;

	/** The maximal size of the data field (the variable length prefix not included). */
	private final int mMaxLength;

	/** Read and writes the ISO field data. */
	private DataType<T> mDataType;

	/** The encoder to encode the prefix. */
	private Encoder<Integer> mVariableLengthEncoder;

	/** The buffer for the read and written prefix. */
	private byte[] mPrefixBytes;


	/**
	 * Creates a new instance.
	 * 
	 * @param idx                     the index of the field within the ISO message.
	 * @param description             the description of the field.
	 * @param dataType                the data type of the field.
	 * @param variableLengthEncoder   the {@link Encoder} used to encode field length.
	 * @param maxLength               the maximal length of the field.
	 */
	public IsoFieldDescription(
			int idx,
			String description,
			DataType<T> dataType,
			Encoder<Integer> variableLengthEncoder,
			int maxLength) {
		mIdx = idx;
		mDescription = description;
		mDataType = dataType;
		mVariableLengthEncoder = variableLengthEncoder;
		// The prefix width is the encoded size of 0, so the encoder must use the same byte count
		// for every length. With no encoder the field has a fixed length and no prefix.
		mPrefixSize = (mVariableLengthEncoder == null ? 0 : mVariableLengthEncoder.getByteSize(0));
		mPrefixBytes = (mVariableLengthEncoder == null ? null : new byte[mPrefixSize]);
		// A length encoder with a zero or negative width is rejected at construction.
		if (mVariableLengthEncoder != null && mPrefixSize <= 0) {
			throw new RuntimeException("invalid variable length prefix size: " + mPrefixSize);
		}
		mMaxLength = maxLength;
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldDescription#newField()
	 */
	@Override
	public IsoField<T> newField() {
		return new IsoField<T>(this);
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldDescription#read(InputStream)
	 */
	@Override
	public T read(InputStream in)
	throws DataFormatException, IOException {
		try {
			// read data length
			int dataLength;
			if (mVariableLengthEncoder == null) {
				// Fixed-length fields always hand maxLength to the data type as the length to
				// read.
				dataLength = mMaxLength;
			} else {
				// read the prefix
				for (int i = 0; i < mPrefixSize; i++) {
					// Reads byte by byte into the shared prefix buffer. A stream ending mid-prefix
					// raises EOFException, which is an IOException and so passes the catch below
					// unwrapped.
					int b = in.read();
					if (b == -1) {
						throw new EOFException("unexpected EOF");
					}
					mPrefixBytes[i] = (byte) b;
				}
				// decode and check the prefix
				dataLength = mVariableLengthEncoder.decode(mPrefixBytes, 0, mPrefixSize);
				// An oversized length is rejected before any data is read, e.g. decoded 120 with
				// maxLength 99 fails.
				if (dataLength > mMaxLength) {
					throw new DataFormatException(
						"read length value bigger than maximal length:"
						+ dataLength
						+ " > "
						+ mMaxLength);
				}
			}
			// read data field
			return mDataType.read(in, dataLength);
		} catch (DataFormatException e) {
			// Rethrown with this description's toString in front, e.g. 'Field 35 (...): ...'.
			throw new DataFormatException(this + ": " + e.getMessage());
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldDescription#write(OutputStream, Object)
	 */
	@Override
	public void write(OutputStream out, T value)
	throws DataFormatException, IOException {
		int dataLength;
		if (mVariableLengthEncoder == null) {
			// Fixed-length fields pass maxLength regardless of the value's own length.
			dataLength = mMaxLength;
		} else {
			// write prefix length
			dataLength = mDataType.getLength(value);
			if (dataLength > mMaxLength) {
				throw new DataFormatException(
					"value '"
					+ value
					+ "' longer than maximal length "
					+ mMaxLength);
			}
			// The length check above runs before anything is written, so an over-long value writes
			// neither prefix nor data.
			mVariableLengthEncoder.encode(dataLength, mPrefixBytes, 0, mPrefixSize);
			for (int i = 0; i < mPrefixSize; i++) {
				out.write(mPrefixBytes[i]);
			}
		}
		mDataType.write(out, value, dataLength);
	}


	/**
	 * Checks whether the value is valid for this {@link IsoFieldDescription}.
	 * 
	 * @param value  the value to check.
	 * 
	 * @throws DataFormatException  if the given value is not valid for this {@link IsoFieldDescription}.
	 */
	public void checkValue(T value)
	throws DataFormatException {
		// null always passes. Only non-null values are validated and measured.
		if (value != null) {
			if (!mDataType.isValid(value)) {
				throw new DataFormatException(
					"the value '"
					+ value
					+ "' is not valid for the defined data type");
			}
			int length = mDataType.getLength(value);
			if (length > mMaxLength) {
				throw new DataFormatException(
					"the value '"
					+ value
					+ "' is longer '"
					+ length
					+ "' than max length '"
					+ mMaxLength
					+ "'");
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.FieldDescription#copy()
	 */
	@Override
	public IsoFieldDescription<T> copy() {
		try {
			@SuppressWarnings("unchecked")
			IsoFieldDescription<T> c = (IsoFieldDescription<T>) this.clone();
			// clone copies references, so the data type, encoder and prefix buffer are replaced.
			// Read and write reuse the buffer, so each copy needs its own.
			c.mDataType = mDataType.copy();
			if (mVariableLengthEncoder != null) {
				c.mVariableLengthEncoder = mVariableLengthEncoder.copy();
				c.mPrefixBytes = new byte[mPrefixSize];
			}
			return c;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage());
		}
	}


	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Only positive indexes get the 'Field n (...)' form. The MTI (-1) and the primary bitmap
		// (0) print just their description.
		return mIdx > 0
			? "Field " + mIdx + " (" + mDescription + ")"
			: mDescription; // MTI field has index -1
	}


	/**
	 * Returns the field index of this {@link IsoFieldDescription}.
	 * 
	 * @return the field index of this {@link IsoFieldDescription}.
	 */
	public int getIndex() {
		return mIdx;
	}


	/**
	 * Returns the description of this {@link IsoFieldDescription}.
	 * 
	 * @return the description of this {@link IsoFieldDescription}.
	 */
	public String getDescription() {
		return mDescription;
	}


	/**
	 * Returns the {@link Encoder} used to write/read the variable field length.
	 * 
	 * @return the {@link Encoder} used to write/read the variable field length.
	 *         Returns null if this field has a fixed size.
	 */
	public Encoder<Integer> getVariableLengthEncoder() {
		return mVariableLengthEncoder;
	}


	/**
	 * Returns the maximal field length.
	 * 
	 * @return the maximal field length.
	 */
	public int getMaxLength() {
		return mMaxLength;
	}


	/**
	 * Returns the type of the field value.
	 * 
	 * @return the type of the field value.
	 */
	public Class<T> getValueType() {
		return mDataType.getValueType();
	}
}
