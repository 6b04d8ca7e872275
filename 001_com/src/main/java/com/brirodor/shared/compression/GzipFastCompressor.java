/*
 * GZIP variant at deflate level BEST_SPEED, reporting itself as GZIP_FAST.
 */
package com.brirodor.shared.compression;

import java.util.zip.Deflater;

class GzipFastCompressor extends GzipCompressor {

	GzipFastCompressor() {
		super(Deflater.BEST_SPEED);
	}


	@Override
	public CompressionAlgorithm getAlgorithm() {
		return CompressionAlgorithm.GZIP_FAST;
	}

}
