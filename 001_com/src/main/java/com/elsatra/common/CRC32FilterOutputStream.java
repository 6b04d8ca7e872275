/*
 * Writes every byte to the wrapped stream and then adds the same bytes to the caller's CRC32, so
 * the checksum covers exactly what was written.
 */
package com.elsatra.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * FilterOutputStream, das ein CRC32 ermittelt.
 */
public class CRC32FilterOutputStream extends FilterOutputStream {
	private CRC32 crc32;

	public CRC32FilterOutputStream(OutputStream os, CRC32 crc32) {
		super(os);
		this.crc32 = crc32;
	}

	public void write(byte[] bytes, int off, int len) throws IOException {
		// The stream is written first, so bytes whose write throws never reach the checksum.
		this.out.write(bytes, off, len);
		crc32.update(bytes, off, len);
	}

	public void write(byte[] bytes) throws IOException {
		out.write(bytes);
		crc32.update(bytes);
	}

	public void write(int b) throws IOException {
		out.write(b);
		// CRC32.update(int) uses only the low eight bits, the same byte that
		// OutputStream.write(int) writes.
		crc32.update(b);
	}
}
