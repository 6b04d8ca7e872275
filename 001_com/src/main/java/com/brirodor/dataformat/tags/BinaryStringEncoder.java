/*
 * Converts hexadecimal strings to raw bytes and back, two hex characters per byte, right-aligned
 * in the destination with zero bytes in front. Decoding reuses one builder held by the instance,
 * so callers sharing an instance share that builder, and copy gives each copy a builder of its
 * own.
 */
package com.brirodor.dataformat.tags;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.core.EncoderUtils;

public class BinaryStringEncoder implements Encoder<String>
{

	/**
	 * Reused by every decode call and cleared at its start.
	 */
	private StringBuilder mBuilder = new StringBuilder();

	@Override
	public byte[] encode(String code) throws DataFormatException
	{
		int byteCount = getByteSize(code);
		if (byteCount == 0)
		{
			return EncoderUtils.EMPTY_BYTE_ARRAY;
		}
		byte[] data = new byte[byteCount];
		encode(code, data, 0, byteCount);
		return data;
	}

	@Override
	public void encode(String code, byte[] dest, int offset, int dataLength) throws DataFormatException
	{
		EncoderUtils.checkBounds(dest, offset, dataLength);
		int codeLength = code == null ? 0 : code.length();
		int byteCount = (codeLength + 1) / 2;
		if (dataLength < byteCount)
		{
			throw new DataFormatException("cannot encode binary value '" + code + "' in " + dataLength + " bytes");
		}
		int j = dataLength - 1;
		int i = codeLength - 1;
		// Pairs characters from the right; an odd count leaves a zero high nibble, so "ABC"
		// becomes 0x0A 0xBC.
		while (i >= 0)
		{
			int b = EncoderUtils.hexChar2Int(code.charAt(i--));
			if (i >= 0)
			{
				b += EncoderUtils.hexChar2Int(code.charAt(i--)) << 4;
			}
			dest[offset + j--] = (byte) b;
		}
		// Zero-fills the leading bytes that no characters took.
		while (j >= 0)
		{
			dest[offset + j--] = 0;
		}
	}

	@Override
	public String decode(byte[] source)
	{
		return decode(source, 0, source.length);
	}

	@Override
	public String decode(byte[] source, int offset, int dataLength)
	{
		EncoderUtils.checkBounds(source, offset, dataLength);
		mBuilder.setLength(0);
		for (int i = 0; i < dataLength; i++)
		{
			// Each byte becomes two hex characters, so an odd-length string comes back with a
			// leading '0'.
			EncoderUtils.appendByteAsHexString(mBuilder, source[offset + i]);
		}
		return mBuilder.toString();
	}

	@Override
	public int getByteSize(String value)
	{
		return value == null ? 0 : (value.length() + 1) / 2;
	}

	@Override
	public BinaryStringEncoder copy()
	{
		try
		{
			BinaryStringEncoder _copy = (BinaryStringEncoder) clone();
			// Without this the clone would share the original's builder.
			_copy.mBuilder = new StringBuilder();
			return _copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

}
