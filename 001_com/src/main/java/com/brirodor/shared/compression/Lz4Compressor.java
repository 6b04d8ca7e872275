/*
 * Adapts an LZ4 library factory's fast compressor and fast decompressor to the Compressor
 * interface; the default constructor takes the library's fastest available implementation, and
 * subclasses pass another factory.
 */
package com.brirodor.shared.compression;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

class Lz4Compressor implements Compressor {

	private final LZ4Compressor mCompressor;
	private final LZ4FastDecompressor mDecompressor;


	Lz4Compressor() {
		this(LZ4Factory.fastestInstance());
	}


	protected Lz4Compressor(LZ4Factory factory) {
		mCompressor = factory.fastCompressor();
		mDecompressor = factory.fastDecompressor();
	}


	@Override
	public byte[] compress(byte[] bytes) {
		return mCompressor.compress(bytes);
	}


	/**
	 * The fast decompressor is given the original length, so callers must keep it alongside the
	 * compressed bytes.
	 */
	@Override
	public byte[] uncompress(byte[] bytes, int uncompressedSize) {
		return mDecompressor.decompress(bytes, uncompressedSize);
	}


	/**
	 * Always throws: this compressor decompresses only with a known uncompressed size.
	 */
	@Override
	public byte[] uncompress(byte[] bytes) throws CompressorException {
		throw new UnsupportedOperationException();
	}


	@Override
	public CompressionAlgorithm getAlgorithm() {
		return CompressionAlgorithm.LZ4;
	}


	@Override
	public String toString() {
		return "Lz4Compressor (" +
				mCompressor.getClass().getSimpleName() +
				", " +
				mDecompressor.getClass().getSimpleName() +
				")";
	}

}
