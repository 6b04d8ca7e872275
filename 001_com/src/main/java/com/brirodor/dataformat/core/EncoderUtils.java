package com.brirodor.dataformat.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers shared by the encoders: bounds checks, hexadecimal digits, ASCII and EBCDIC
 * (Cp1047) character mapping and the longitudinal redundancy check of track data.
 */
public final class EncoderUtils {

	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/** EBCDIC (Cp1047) byte (index &amp; 0xff) to its ISO-8859-1 character; a permutation of 0..255. */
	private static final char[] EBCDIC_TO_ISO = new char[256];
	/** ISO-8859-1 character (0..255) to its EBCDIC (Cp1047) byte. */
	private static final byte[] ISO_TO_EBCDIC = new byte[256];

	static {
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++) all[i] = (byte) i;
		String decoded = new String(all, Charset.forName("IBM1047"));
		for (int i = 0; i < 256; i++) {
			char c = decoded.charAt(i);
			EBCDIC_TO_ISO[i] = c;
			ISO_TO_EBCDIC[c & 0xff] = (byte) i;
		}
	}

	private EncoderUtils() {}

	/**
	 * Throws an {@link IllegalArgumentException} if <code>array</code> is null or
	 * <code>offset</code> and <code>length</code> are not within its bounds.
	 */
	public static void checkBounds(byte[] array, int offset, int length) {
		if (array == null) throw new IllegalArgumentException("byte array is null");
		if (offset < 0 || length < 0 || offset + length > array.length || offset + length < 0)
			throw new IllegalArgumentException("offset (" + offset + ") and length (" + length
					+ ") out of bounds for array of length " + array.length);
	}

	/** Appends the two uppercase hexadecimal characters of <code>b</code>. */
	public static void appendByteAsHexString(StringBuilder builder, byte b) {
		builder.append(getFirstHexChar(b)).append(getSecondHexChar(b));
	}

	/** Returns the uppercase hexadecimal character of the high nibble of <code>b</code>. */
	public static char getFirstHexChar(byte b) {
		return HEX_CHARS[(b >> 4) & 0x0f];
	}

	/** Returns the uppercase hexadecimal character of the low nibble of <code>b</code>. */
	public static char getSecondHexChar(byte b) {
		return HEX_CHARS[b & 0x0f];
	}

	/** Returns the value 0..15 of a hexadecimal digit (either case). */
	public static int hexChar2Int(char c) throws DataFormatException {
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'A' && c <= 'F') return c - 'A' + 10;
		if (c >= 'a' && c <= 'f') return c - 'a' + 10;
		throw new DataFormatException("invalid hexadecimal digit: '" + c + "'");
	}

	/** Maps a byte to the character of the same code (0..255). */
	public static char asciiByte2Char(byte b) {
		return (char) (b & 0xff);
	}

	/** Maps an ASCII character (0..127) to its byte. */
	public static byte asciiChar2Byte(char c) throws DataFormatException {
		if (c > 0x7f) throw new DataFormatException("invalid ASCII character: '" + c + "' (" + (int) c + ")");
		return (byte) c;
	}

	/** Maps each byte to the character of the same code (0..255). */
	public static String asciiBytes2String(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/** Maps each character to the byte of the same code; characters above 0xff become '?'. */
	public static byte[] asciiString2Bytes(String value) {
		return value.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static char ebcdic1047Byte2Char(byte b) {
		return EBCDIC_TO_ISO[b & 0xff];
	}

	public static byte ebcdic1047Char2Byte(char c) throws DataFormatException {
		if (c > 0xff) throw new DataFormatException("character cannot be encoded in EBCDIC (Cp1047): '" + c + "' (" + (int) c + ")");
		return ISO_TO_EBCDIC[c];
	}

	/** Maps an EBCDIC (Cp1047) byte to the ISO-8859-1 byte of the same character. */
	public static byte ebcdic2Iso88591(byte b) {
		return (byte) EBCDIC_TO_ISO[b & 0xff];
	}

	/** Maps an ISO-8859-1 byte to the EBCDIC (Cp1047) byte of the same character. */
	public static byte iso885912Ebcdic(byte b) {
		return ISO_TO_EBCDIC[b & 0xff];
	}

	/** Longitudinal redundancy check: the XOR of <code>array[offset]</code> .. <code>array[offset + length - 1]</code>. */
	public static byte getLRC(byte[] array, int offset, int length) {
		checkBounds(array, offset, length);
		byte lrc = 0;
		for (int i = offset; i < offset + length; i++) lrc ^= array[i];
		return lrc;
	}

}
