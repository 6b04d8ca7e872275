package com.brirodor.shared.compression;

/**
 * The LZ4 implementations support only the size-taking uncompress; their one-argument form throws
 * UnsupportedOperationException.
 */
public interface Compressor {

	public byte[] compress(byte[] bytes) throws CompressorException;

	/**
	 * @param bytes - compressed byte[]
	 * @param uncompressedSize - if known
	 * @return uncompressed byte[]
	 * @throws CompressorException
	 */
	public byte[] uncompress(byte[] bytes, int uncompressedSize) throws CompressorException;

	/**
	 * @param bytes - compressed byte[]
	 * @return uncompressed byte[]
	 * @throws CompressorException
	 */
	public byte[] uncompress(byte[] bytes) throws CompressorException;

	/**
	 * @return algorithm
	 */
	public CompressionAlgorithm getAlgorithm();

}
