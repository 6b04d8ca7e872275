/*
 * Decodes the request input from hexadecimal text, two hex characters per byte, and, when
 * HexResponse is set, encodes everything written to the response the same way. request swaps the
 * streams of the shared ComponentStream in place before the child gets it, so the child reads and
 * writes plain bytes. Both filters reuse a buffer that grows to twice the largest length asked for
 * and never shrinks.
 */
package com.brirodor.server.service.component.stream;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.EncoderUtils;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HexStream extends AbstractComponent<ComponentStream, ComponentStream> {

	private static final String CFG_HEX_RESPONSE = "HexResponse";

	private final boolean mHexResponse;

	public HexStream(Configuration config, Component<ComponentStream, ?, ?> child) throws ConfigurationException {
		super(config, child);
		mHexResponse = config.getValue(CFG_HEX_RESPONSE, false);
	}

	@Override
	public void request(ComponentStream componentStream) throws ComponentException {
		componentStream.setInputStream(new HexInputStream(componentStream.getInputStream()));
		if(mHexResponse) {
			componentStream.setOutputStream(new HexOutputStream(componentStream.getOutputStream()));
		}
		mChild.request(componentStream);
	}

	private static class HexInputStream extends FilterInputStream {

		private byte[] mHexBuffer;

		private HexInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			// Each decoded byte uses two hex characters; if the stream ends after the high
			// character, that lone character is dropped and end of stream is reported.
			int highNibble = in.read();
			if(highNibble == -1) {
				return -1;
			}
			int lowNibble = in.read();
			if(lowNibble == -1) {
				return -1;
			}
			// Masking keeps the result in 0 to 255, so a decoded 0xFF, which is -1 as a byte, is
			// not taken for end of stream.
			return hex2Byte(highNibble, lowNibble) & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			final int hexLength = 2 * len;
			if(mHexBuffer == null || mHexBuffer.length < hexLength) {
				mHexBuffer = new byte[hexLength];
			}
			// Asks for 2*len hex characters to fill at most len bytes; for len 3 up to 6
			// characters are requested, and c may come back smaller.
			int c = in.read(mHexBuffer, 0, hexLength);
			if(c == -1) {
				return -1;
			}
			int i;
			for(i = 0; i < c / 2; i++) {
				b[off + i] = hex2Byte(mHexBuffer[2 * i], mHexBuffer[2 * i + 1]);
			}
			if(c % 2 != 0) {
				// an odd number of hex chars was read, so fetch the missing low nibble
				int lowNibble = in.read();
				// With c of 5, the loop yields two bytes and the fifth buffered character pairs
				// with this extra one for a third, returning 3; if the stream ends here, that half
				// byte is lost and 2 is returned.
				if(lowNibble != -1) {
					b[off + i] = hex2Byte(mHexBuffer[c - 1], lowNibble);
					i++;
				}
			}
			// returns the number of bytes actually read
			return i;
		}

		/**
		 * Each character goes through EncoderUtils.hexChar2Int, and the high value is shifted left
		 * four bits and added to the low one, so values 4 and 1 give 65. A format error surfaces
		 * as IOException, as the stream API requires.
		 */
		private byte hex2Byte(int highNibble, int lowNibble) throws IOException {
			try {
				// noinspection NumericCastThatLosesPrecision
				return (byte)((EncoderUtils.hexChar2Int((char)highNibble) << 4) + EncoderUtils.hexChar2Int((char)lowNibble));
			}
			catch(DataFormatException ex) {
				throw new IOException("could not read hexadecimal byte code: "+ex.getMessage());
			}
		}
	}

	private static class HexOutputStream extends FilterOutputStream {

		private byte[] mHexBuffer;

		private HexOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			// noinspection NumericCastThatLosesPrecision
			out.write(EncoderUtils.getFirstHexChar((byte)b));
			// noinspection NumericCastThatLosesPrecision
			out.write(EncoderUtils.getSecondHexChar((byte)b));
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			final int hexLength = 2 * len;
			if(mHexBuffer == null || mHexBuffer.length < hexLength) {
				mHexBuffer = new byte[hexLength];
			}
			for(int i = 0; i < len; i++) {
				byte byteValue = b[off + i];
				// noinspection NumericCastThatLosesPrecision
				mHexBuffer[2 * i] = (byte)EncoderUtils.getFirstHexChar(byteValue);
				// noinspection NumericCastThatLosesPrecision
				mHexBuffer[2 * i + 1] = (byte)EncoderUtils.getSecondHexChar(byteValue);
			}
			out.write(mHexBuffer, 0, hexLength);
		}
	}
}
