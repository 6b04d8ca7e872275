/*
 * LZ4 variant built on the library's fastest pure-Java factory, reported as LZ4_JAVA.
 */
package com.brirodor.shared.compression;

import net.jpountz.lz4.LZ4Factory;

class Lz4JavaCompressor extends Lz4Compressor {

	Lz4JavaCompressor() {
		super(LZ4Factory.fastestJavaInstance());
	}


	@Override
	public CompressionAlgorithm getAlgorithm() {
		return CompressionAlgorithm.LZ4_JAVA;
	}

}
