/*
 * Pass-through compressor: every method returns the input array itself, and uncompressedSize is
 * ignored.
 */
package com.brirodor.shared.compression;

class NoneCompressor implements Compressor {

	@Override
	public byte[] compress(byte[] bytes) {
		return bytes;
	}


	@Override
	public byte[] uncompress(byte[] bytes, int uncompressedSize) {
		return bytes;
	}


	@Override
	public byte[] uncompress(byte[] bytes) {
		return bytes;
	}


	@Override
	public CompressionAlgorithm getAlgorithm() {
		return CompressionAlgorithm.NONE;
	}

}
