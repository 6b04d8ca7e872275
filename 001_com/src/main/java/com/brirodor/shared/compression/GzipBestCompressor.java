/*
 * GZIP variant at deflate level BEST_COMPRESSION, reporting itself as GZIP_BEST.
 */
package com.brirodor.shared.compression;

import java.util.zip.Deflater;

class GzipBestCompressor extends GzipCompressor {

	GzipBestCompressor() {
		super(Deflater.BEST_COMPRESSION);
	}


	@Override
	public CompressionAlgorithm getAlgorithm() {
		return CompressionAlgorithm.GZIP_BEST;
	}

}
