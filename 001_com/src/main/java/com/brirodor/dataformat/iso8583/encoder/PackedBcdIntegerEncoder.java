/*
 * Encodes non-negative integers as packed BCD, two decimal digits per byte, right-aligned with
 * leading zero bytes, and decodes them back. The byte count fixed at construction governs both
 * directions: encoding fails when the value needs more bytes, and decoding accepts exactly that
 * many bytes.
 */
package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.EncoderUtils;

class PackedBcdIntegerEncoder extends AbstractIntegerEncoder
{

	PackedBcdIntegerEncoder(int digits) throws IllegalArgumentException
	{
		// Two digits fit in one byte, so the byte count rounds up: 5 digits give (5+1)/2 = 3
		// bytes.
		super(digits, (digits + 1) / 2);
	}

	@Override
	public byte[] encode(Integer value) throws DataFormatException
	{
		int f = (value == null ? 0 : value);
		if (f < 0)
			throw new DataFormatException("cannot encode negative integer value: " + f);
		int v2 = f;
		// Fills from the last byte, two digits at a time, so 1234 in 3 bytes gives 0x00 0x12 0x34.
		// The returned array is the encoder's own buffer, and the next call overwrites it.
		for (int i = mByteSize - 1; i >= 0; i--)
		{
			if (f == 0)
			{
				mBuffer[i] = 0x00;
			}
			else
			{
				int f2 = f % 100;
				mBuffer[i] = (byte) (((f2 / 10) << 4) + f2 % 10);
				f /= 100;
			}
		}
		// Digits left over after every byte is filled mean the value is too large for the field.
		if (f != 0)
			throw new DataFormatException(v2 + " cannot be encoded in " + mByteSize + " compressed bytes");
		return mBuffer;
	}

	@Override
	public void encode(Integer value, byte[] dest, int offset, int dataLength) throws DataFormatException
	{
		EncoderUtils.checkBounds(dest, offset, dataLength);
		int f = (value == null ? 0 : value);
		if (f < 0)
			throw new DataFormatException("cannot encode negative integer value: " + f);
		if (dataLength < mByteSize)
			throw new DataFormatException("invalid byte count (" + dataLength + ") for digit count (" + mDigitCount
					+ ")");
		int v2 = f;
		// Writes the value into the last mByteSize bytes of the field and then zeroes the bytes
		// before them, so a field longer than needed stays right-aligned.
		for (int i = dataLength - 1; i >= dataLength - mByteSize; i--)
		{
			if (f == 0)
			{
				dest[offset + i] = 0x00;
			}
			else
			{
				int f2 = f % 100;
				dest[offset + i] = (byte) (((f2 / 10) << 4) + f2 % 10);
				f /= 100;
			}
		}
		if (f != 0)
			throw new DataFormatException(v2 + " cannot be encoded in " + mByteSize + " compressed bytes");
		for (int i = dataLength - mByteSize - 1; i >= 0; i--)
			dest[offset + i] = 0x00;
	}

	@Override
	public Integer decode(byte[] source) throws DataFormatException
	{
		return decode(source, 0, source.length);
	}

	@Override
	public Integer decode(byte[] source, int offset, int dataLength) throws DataFormatException
	{
		EncoderUtils.checkBounds(source, offset, dataLength);
		if (dataLength != mByteSize)
			throw new IllegalArgumentException("invalid byte count: " + dataLength + " !=" + mByteSize);
		int f = 0;
		for (int i = 0; i < dataLength; i++)
		{
			byte b = source[offset + i];
			int h = (b & 0xF0) >> 4;
			int l = b & 0x0F;
			if (h > 9 || l > 9)
				throw new DataFormatException("invalid byte for compressed digit: " + Integer.toHexString(b & 0xFF));
			// Each byte shifts the total two decimal places: 0x12 0x34 gives 12, then 12*100+34 =
			// 1234.
			f = f * 10*10 + h * 10 + l;
		}
		return f;
	}

}
