/*
 * Encodes non-negative integers as unsigned big-endian binary, either in as few bytes as the value
 * needs or in a field width the caller gives, and decodes such bytes back. It keeps no state, so
 * one shared instance serves all callers and copy returns that same instance.
 */
package com.brirodor.dataformat.tags;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.core.EncoderUtils;

class BinaryIntegerEncoder implements Encoder<Integer>
{

	private static final BinaryIntegerEncoder sInstance = new BinaryIntegerEncoder();

	static BinaryIntegerEncoder getInstance()
	{
		return sInstance;
	}

	private BinaryIntegerEncoder()
	{
	}

	@Override
	public Encoder<Integer> copy()
	{
		return this;
	}

	@Override
	public byte[] encode(Integer value) throws DataFormatException
	{
		int byteCount = getByteSize(value);
		byte[] data = new byte[byteCount];
		encode(value, data, 0, byteCount);
		return data;
	}

	@Override
	public void encode(Integer value, byte[] dest, int offset, int dataLength) throws DataFormatException
	{
		EncoderUtils.checkBounds(dest, offset, dataLength);
		int f = (value == null ? 0 : value);
		if (f < 0)
			throw new DataFormatException("cannot encode negative integer value '" + f + "' in binary bytes");
		if (dataLength == 0)
			throw new DataFormatException("cannot encode integer value '" + f + "' in " + dataLength + " binary bytes");
		// Writes the low byte last: 300 in 2 bytes gives 0x01 0x2C, and unused leading bytes
		// become zero.
		for (int i = dataLength - 1; i >= 0; i--)
		{
			if (f == 0)
			{
				dest[i + offset] = 0x00;
			}
			else
			{
				dest[i + offset] = (byte) (f & 0xFF);
				f >>= 8;
			}
		}
		// A nonzero remainder means the field is too narrow for the value.
		if (f != 0)
			throw new DataFormatException("cannot encode integer value '" + f + "' in " + dataLength + " binary bytes");
	}

	@Override
	public Integer decode(byte[] source)
	{
		return this.decode(source, 0, source.length);
	}

	@Override
	public Integer decode(byte[] source, int offset, int dataLength)
	{
		EncoderUtils.checkBounds(source, offset, dataLength);
		int f = 0;
		for (int i = 0; i < dataLength; i++)
			f = (f << 8) + (source[offset + i] & 0xFF);
		return f;
	}

	@Override
	public int getByteSize(Integer value)
	{
		int m = value == null ? 0 : value;
		int byteCount = 1;
		// Counts bytes until the shifted value reaches zero, with a minimum of one: 256 gives 2. A
		// negative value counts as 1 byte and is then rejected by encode.
		while ((m >>= 8) > 0)
			byteCount++;
		return byteCount;
	}

}
