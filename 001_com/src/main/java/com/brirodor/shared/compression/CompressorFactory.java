/*
 * Maps a configured or explicit algorithm to one of six compressor instances created once at class
 * load and shared by every caller. The configuration path reads the trimmed CompressionAlgorithm
 * value, defaults to GZIP when it is absent, matches it case-insensitively against the enum names,
 * then delegates to the enum lookup.
 */
package com.brirodor.shared.compression;

import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class CompressorFactory {

	private static final String CFG_COMPRESSION_ALGORITHM = "CompressionAlgorithm";
	private static final Compressor GZIP_COMPRESSOR = new GzipCompressor();
	private static final Compressor GZIP_FAST_COMPRESSOR = new GzipFastCompressor();
	private static final Compressor GZIP_BEST_COMPRESSOR = new GzipBestCompressor();
	private static final Compressor LZ4_COMPRESSOR = new Lz4Compressor();
	private static final Compressor LZ4_JAVA_COMPRESSOR = new Lz4JavaCompressor();
	private static final Compressor NONE_COMPRESSOR = new NoneCompressor();


	private CompressorFactory() {
	}


	/**
	 * @param config - the Configuration
	 * @return Compressor
	 */
	public static Compressor get(Configuration config) throws ConfigurationException {
		// get the algorithm
		String cfgAlg = config.getTrimmedValue(CFG_COMPRESSION_ALGORITHM);
		CompressionAlgorithm alg;
		try {
			// A missing setting means GZIP; otherwise, for example, 'lz4_java' becomes LZ4_JAVA.
			if (cfgAlg == null) {
				alg = CompressionAlgorithm.GZIP;
			} else {
				alg = CompressionAlgorithm.valueOf(cfgAlg.toUpperCase());
			}
		} catch (IllegalArgumentException e) {
			// valueOf rejected the name; the message shows the parameter as the configuration
			// reports it and the raw value.
			throw new ConfigurationException("invalid " + config.getParameter(CFG_COMPRESSION_ALGORITHM) + ": " + cfgAlg);
		}
		// UNKNOWN is a valid enum name but has no compressor, so it is reported here as a
		// configuration error instead of reaching the IllegalArgumentException below.
		if (alg == CompressionAlgorithm.UNKNOWN) {
			throw new ConfigurationException("invalid " + config.getParameter(CFG_COMPRESSION_ALGORITHM) + ": " + cfgAlg);
		}
		return get(alg);
	}


	/**
	 * @param algorithm
	 * @return Compressor
	 */
	public static Compressor get(CompressionAlgorithm algorithm) {
		switch (algorithm) {
			case GZIP:
				return GZIP_COMPRESSOR;
			case GZIP_FAST:
				return GZIP_FAST_COMPRESSOR;
			case GZIP_BEST:
				return GZIP_BEST_COMPRESSOR;
			case LZ4:
				return LZ4_COMPRESSOR;
			case LZ4_JAVA:
				return LZ4_JAVA_COMPRESSOR;
			case NONE:
				return NONE_COMPRESSOR;
			default:
				throw new IllegalArgumentException("compression algorithm '" + algorithm + "' is not supported");
		}
	}

}
