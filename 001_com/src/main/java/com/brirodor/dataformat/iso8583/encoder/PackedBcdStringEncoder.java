/*
 * Converts strings of decimal digits to packed BCD and back, two digits per byte. Encoding
 * right-aligns the digits and pads on the left with zero nibbles and zero bytes. Decoding emits
 * two digits for every byte, so leading zeros added by encoding come back in the result.
 */
package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.AbstractStringEncoder;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.EncoderUtils;

class PackedBcdStringEncoder extends AbstractStringEncoder
{

	@Override
	public byte[] encode(String value) throws DataFormatException
	{
		int byteCount = getByteSize(value);
		if (byteCount == 0)
		{
			// A null or empty value needs no bytes.
			return EncoderUtils.EMPTY_BYTE_ARRAY;
		}
		byte[] data = new byte[byteCount];
		encode(value, data, 0, byteCount);
		return data;
	}

	@Override
	public void encode(String value, byte[] dest, int offset, int dataLength) throws DataFormatException
	{
		EncoderUtils.checkBounds(dest, offset, dataLength);
		int codeLength = value == null ? 0 : value.length();
		// Bytes needed for the digits, e.g. 2 for "123"; a null value counts as no digits, so its
		// field is only zero-filled.
		int byteCount = (codeLength + 1) / 2;
		if (dataLength < byteCount)
		{
			throw new DataFormatException(value + " cannot be encoded in " + dataLength + " compressed bytes");
		}
		int i = codeLength - 1;
		int j = dataLength - 1;
		// Pairs digits from the right end; an odd count leaves a zero high nibble, so "123"
		// becomes 0x01 0x23.
		while (i >= 0)
		{
			int lb = value.charAt(i--) - '0';
			int hb = i < 0 ? 0 : value.charAt(i--) - '0';
			// Any character outside '0' to '9' gives a value outside 0 to 9 and is rejected.
			if (lb < 0 || lb > 9 || hb < 0 || hb > 9)
				throw new DataFormatException(value + " cannot be encoded in packed BCD");
			int b = (hb << 4) + lb;
			dest[offset + j--] = (byte) b;
		}
		// Zero-fills the leading bytes that no digits took.
		while (j >= 0)
		{
			dest[offset + j--] = (byte) 0x00;
		}
	}

	@Override
	public String decode(byte[] source) throws DataFormatException
	{
		reset();
		for (byte b : source)
		{
			int h = (b & 0xF0) >> 4;
			int l = b & 0x0F;
			if (h > 9 || l > 9)
				throw new DataFormatException("invalid byte for compressed digit: " + Integer.toHexString(b & 0xFF));
			// A nibble above 9 is not a digit and is rejected; "123" encoded and decoded again
			// comes back as "0123".
			mStringBuilder.append(h).append(l);
		}
		return getString();
	}

	@Override
	public String decode(byte[] source, int offset, int dataLength) throws DataFormatException
	{
		EncoderUtils.checkBounds(source, offset, dataLength);
		reset();
		for (int i = 0; i < dataLength; i++)
		{
			byte b = source[offset + i];
			int h = (b & 0xF0) >> 4;
			int l = b & 0x0F;
			if (h > 9 || l > 9)
				throw new DataFormatException("invalid byte for compressed digit: " + Integer.toHexString(b & 0xFF));
			mStringBuilder.append(h).append(l);
		}
		return getString();
	}

	@Override
	public int getByteSize(String value)
	{
		return value == null ? 0 : (value.length() + 1) / 2;
	}

}
