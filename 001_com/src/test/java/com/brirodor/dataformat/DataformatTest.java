/*
 * Checks the string, integer and bitmap encoders that EncoderFactory builds for EBCDIC and ASCII,
 * as well as the hex string encoder and the IP formats. Each test encodes known values, compares
 * the bytes, decodes them back and passes in input the format cannot express. The refused helper
 * is shared by all of these rejection checks.
 */
package com.brirodor.dataformat;

import static org.junit.Assert.*;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.ip.IpFormat;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory.Encoding;
import com.brirodor.dataformat.tags.BinaryStringEncoder;

import java.math.*;
import java.util.*;

import org.junit.*;

/** The character tables behind the ISO 8583 encoders (ASCII, EBCDIC Cp1047, hex) and the IP formats. */
public class DataformatTest {

	/**
	 * Passes only when encode throws DataFormatException; the AssertionError from fail is not
	 * caught, and any other exception propagates and fails the test.
	 */
	private static void refused(Encoder<String> encoder, String value) {
		try {
			encoder.encode(value);
			fail("encoded " + value);
		} catch (DataFormatException e) {
			// expected
		}
	}

	@Test
	public void ebcdicAndAsciiEncoders() throws Exception {
		Encoder<String> ebcdic = EncoderFactory.getStringEncoder(Encoding.EBCDIC);
		// Cp1047: 'A' C1, '0' F0, ' ' 40, 'z' A9, '[' AD, '^' 5F, '\u00e4' 43
		byte[] bytes = ebcdic.encode("A0 z[^\u00e4");
		assertArrayEquals(new byte[] { (byte) 0xC1, (byte) 0xF0, 0x40, (byte) 0xA9, (byte) 0xAD, 0x5F, 0x43 }, bytes);
		assertEquals("A0 z[^\u00e4", ebcdic.decode(bytes));
		refused(ebcdic, "\u20ac");
		byte[] padded = new byte[4];
		// Encoding into a 4-byte window left-aligns the value and fills the rest with the
		// encoding's space byte.
		ebcdic.encode("A", padded, 0, 4);
		assertArrayEquals(new byte[] { (byte) 0xC1, 0x40, 0x40, 0x40 }, padded);
		// The integer encoder of width 4 reads digits with leading zeros, so the four digit bytes
		// decode to 42.
		assertEquals(Integer.valueOf(42), EncoderFactory.getIntegerEncoder(Encoding.EBCDIC, 4).decode(new byte[] { (byte) 0xF0, (byte) 0xF0, (byte) 0xF4, (byte) 0xF2 }));
		boolean[] bitmap = new boolean[64];
		bitmap[0] = bitmap[63] = true;
		// Bitmap bit 0 is the top bit of the first hex digit (1000 gives 8), and bit 63 is the low
		// bit of the last digit (0001 gives 1).
		byte[] hex = EncoderFactory.getBitmapEncoder(Encoding.EBCDIC).encode(bitmap);
		assertEquals((byte) 0xF8, hex[0]); // '8'
		assertEquals((byte) 0xF1, hex[15]); // '1'
		assertTrue(Arrays.equals(bitmap, EncoderFactory.getBitmapEncoder(Encoding.EBCDIC).decode(hex)));

		Encoder<String> ascii = EncoderFactory.getStringEncoder(Encoding.ASCII);
		assertArrayEquals("Az".getBytes("US-ASCII"), ascii.encode("Az"));
		refused(ascii, "\u00e4");
		try {
			// The window starting at offset 1 with length 2 runs past the 2-byte array, which
			// raises IllegalArgumentException rather than DataFormatException.
			ascii.encode("A", new byte[2], 1, 2);
			fail();
		} catch (IllegalArgumentException e) {
			// window outside the array
		}
	}

	@Test
	public void hexStrings() throws Exception {
		BinaryStringEncoder hex = new BinaryStringEncoder();
		// The odd-length input gets a leading zero nibble, so "abc" becomes 0ABC packed into two
		// bytes.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, hex.encode("abc"));
		// Decoding keeps the padding digit and yields upper case.
		assertEquals("0ABC", hex.decode(new byte[] { 0x0A, (byte) 0xBC }));
		refused(hex, "0g");
	}

	@Test
	public void ipFormats() throws Exception {
		// IPV4 addresses are converted through the IPConvert plugin in VariableStringPluginTest
		assertEquals(new BigInteger("ffffc0a80101", 16), IpFormat.IPV6.getNumericValue("::ffff:192.168.1.1"));
		try {
			IpFormat.IPV4.getNumericValue("256.1.1.1");
			fail();
		} catch (DataFormatException e) {
			// expected
		}
	}
}
