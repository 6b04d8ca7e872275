/*
 * Provides a base for fixed-length data types that move values between a stream and a field of a
 * given byte length through an Encoder, checked with isValid and padded on write. read pulls
 * exactly length bytes into a reusable buffer and decodes them. write validates the value,
 * measures it with getLength, then emits padding and encoded bytes in the order set by the padding
 * type. Read and write buffers persist per instance, so copy() gives the copy its own buffers and
 * encoder.
 */
package com.brirodor.dataformat.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractDataType<T> implements DataType<T> {

	/**
	 * Chooses whether write puts the padding bytes before (LEFT) or after (RIGHT) the encoded
	 * value.
	 */
	public enum PaddingType {
		LEFT, RIGHT
	}

	/**
	 * Derives a padding byte by encoding a sample value and taking its first byte; a null or empty
	 * encoding, or a DataFormatException from the encoder, becomes an unchecked RuntimeException,
	 * so a bad padding source fails at construction.
	 */
	protected static <U> byte getPaddingByte(Encoder<U> encoder, U value) {
		try {
			byte[] bytes = encoder.encode(value);
			if (bytes == null || bytes.length == 0) throw new RuntimeException(
					"cannot get padding byte for encoder '" + encoder.getClass().getSimpleName() +
					"' and value '" + value + "'");
			return bytes[0];
		} catch (DataFormatException e) {
			throw new RuntimeException(e);
		}
	}

	private Encoder<T> mEncoder;
	private final PaddingType mPaddingType;
	private final byte mPaddingByte;
	private final Class<T> mClass;
	
	/**
	 * Buffers grow on demand and are reused across calls but never shrink, so they may be longer
	 * than the length of the current call.
	 */
	private byte[] mReadBuffer = null;
	private byte[] mWriteBuffer = null;

	protected AbstractDataType(Encoder<T> encoder, PaddingType paddingType,
			byte paddingByte, Class<T> clazz) {
		mEncoder = encoder;
		mPaddingType = paddingType;
		mPaddingByte = paddingByte;
		mClass = clazz;
	}
	
	protected AbstractDataType(Encoder<T> encoder, PaddingType paddingType,
			T paddingSource, Class<T> clazz) {
		this(encoder, paddingType, getPaddingByte(encoder, paddingSource), clazz);
	}
	
	public T read(InputStream is, int length) throws DataFormatException,
			IOException {
		// The buffer is only reallocated when too small, which is why decoding below is limited to
		// the first length bytes.
		if (mReadBuffer == null || mReadBuffer.length < length) mReadBuffer = new byte[length];
		for (int i = 0; i < length; i++) {
			// Bytes are read one at a time so that a stream ending early shows up as -1 and is
			// reported as EOFException instead of a partly filled buffer being decoded.
			int b = is.read();
			if (b == -1) throw new EOFException("unexpected EOF");
			mReadBuffer[i] = (byte) b;
		}
		T value = mEncoder.decode(mReadBuffer, 0, length);
		if (!isValid(value)) throw new DataFormatException(
				"invalid value for type " + this.toString() + ": '" + value + "'");
		return value;
	}
	
	public void write(OutputStream os, T value, int maxLength) throws DataFormatException,
			IOException {
		if (!isValid(value))
			throw new DataFormatException("invalid value for type " + this.toString() + ": " + value);
		int length = getLength(value);
		// Example: maxLength 6 and an encoded length of 4 give padding 2; a value longer than
		// maxLength gives negative padding and is rejected before anything is written.
		int padding = maxLength - length;
		if (padding < 0) throw new DataFormatException("invalid value '" +
				value + "': encoded length (" + length + ") longer than maximal length (" +
				maxLength + ")");
		if (mWriteBuffer == null || mWriteBuffer.length < length) mWriteBuffer = new byte[length];
		if (mPaddingType == PaddingType.LEFT) {
			for (int i = 0; i < padding; i++) os.write(mPaddingByte);
		}
		// A zero-length value skips the encoder, so only maxLength padding bytes are written.
		if (length > 0) {
			mEncoder.encode(value, mWriteBuffer, 0, length);
			for (int i = 0; i < length; i++) os.write(mWriteBuffer[i]);
		}
		if (mPaddingType == PaddingType.RIGHT) {
			for (int i = 0; i < padding; i++) os.write(mPaddingByte);
		}
	}
	
	/**
	 * By default, this method returns <code>true</code> for all values, unless
	 * overridden by a subclass. 
	 */
	public boolean isValid(T value) {
		return true;
	}
	
	public int getLength(T value) {
		return mEncoder.getByteSize(value);
	}
	
	public Class<T> getValueType() {
		return mClass;
	}
	
	@SuppressWarnings("unchecked")
	public AbstractDataType<T> copy() {
		AbstractDataType<T> result;
		try {
			result = (AbstractDataType<T>) clone();
		} catch (CloneNotSupportedException e) {
			// this should never happen as long as this class is Cloneable.
			throw new RuntimeException(e.getMessage());
		}
		// clone() copies fields shallowly, so the encoder is replaced by its own copy and new
		// buffers of the same sizes are allocated; this keeps the copy from sharing mutable state
		// with this instance.
		result.mEncoder = mEncoder.copy();
		result.mReadBuffer = (mReadBuffer == null ? null : new byte[mReadBuffer.length]);
		result.mWriteBuffer = (mWriteBuffer == null ? null : new byte[mWriteBuffer.length]);
		return result;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

}
