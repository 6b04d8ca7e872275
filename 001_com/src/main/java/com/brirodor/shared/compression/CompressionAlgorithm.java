/*
 * Names the compressors CompressorFactory can return; UNKNOWN maps to none.
 */
package com.brirodor.shared.compression;

public enum CompressionAlgorithm {
	GZIP, GZIP_FAST, GZIP_BEST, LZ4, LZ4_JAVA, NONE, UNKNOWN
}
