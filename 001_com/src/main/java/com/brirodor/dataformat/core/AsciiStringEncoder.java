/*
 * Converts strings to and from one byte per character using the EncoderUtils character mapping,
 * with byte size equal to the string length and null treated as empty.
 */
package com.brirodor.dataformat.core;

public class AsciiStringEncoder extends AbstractStringEncoder {

	@Override
	public byte[] encode(String value) throws DataFormatException {
		int byteCount = getByteSize(value);
		// Null or empty strings return the shared empty array without converting anything.
		if (byteCount == 0) return EncoderUtils.EMPTY_BYTE_ARRAY;
		char[] chars = value.toCharArray();
		byte[] result = new byte[byteCount];
		for (int i = 0; i < byteCount; i++) result[i] = EncoderUtils.asciiChar2Byte(chars[i]);
		return result;
	}

	@Override
	public void encode(String value, byte[] destination, int offset,
			int byteCount) throws DataFormatException {
		EncoderUtils.checkBounds(destination, offset, byteCount);
		int length = (value == null ? 0 : value.length());
		if (byteCount < length) throw new DataFormatException(
				"invalid byte count (" + byteCount + ") for string value (" + value + ")");
		char[] chars = (value == null ? null : value.toCharArray());
		for (int i = 0; i < length; i++) destination[offset + i] = EncoderUtils.asciiChar2Byte(chars[i]);
		// Remaining bytes are filled with spaces, so "AB" with byteCount 4 yields A, B, space,
		// space; a string longer than byteCount is rejected above.
		for (int i = length; i < byteCount; i++) destination[offset + i] = ' ';
	}

	@Override
	public String decode(byte[] bytes) throws DataFormatException {
		// Decoding reuses the inherited builder, so it is cleared first; the whole array is
		// converted, with no bounds check.
		reset();
		for (byte b : bytes) append(EncoderUtils.asciiByte2Char(b));
		return getString();
	}

	@Override
	public String decode(byte[] bytes, int offset, int byteCount)
			throws DataFormatException {
		EncoderUtils.checkBounds(bytes, offset, byteCount);
		reset();
		for (int i = offset; i < offset + byteCount; i++) append(EncoderUtils.asciiByte2Char(bytes[i]));
		return getString();
	}

	@Override
	public int getByteSize(String value) {
		return (value == null ? 0 : value.length());
	}

}
