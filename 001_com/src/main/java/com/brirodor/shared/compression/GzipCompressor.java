package com.brirodor.shared.compression;

import com.elsatra.common.SysTool;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflate-based compressor producing raw deflate data (no zlib header or checksum),
 * using one Deflater/Inflater pair per thread.
 */
class GzipCompressor implements Compressor {

	/**
	 * One UnsafeGzipCompressor per thread. Its Deflater, Inflater and buffers are reused across
	 * calls and never shared between threads.
	 */
	private final ThreadLocal<Compressor> mThreadLocalCompressor;


	GzipCompressor() {
		this(Deflater.DEFAULT_COMPRESSION);
	}


	protected GzipCompressor(final int compression) {
		// Accepts DEFAULT_COMPRESSION or levels 0 to 9. Anything else fails here at construction
		// rather than later, when a thread first creates its Deflater.
		if (compression == Deflater.DEFAULT_COMPRESSION) {
		} else if ((compression >= Deflater.NO_COMPRESSION) && (compression <= Deflater.BEST_COMPRESSION)) {
		} else {
			throw new IllegalStateException("invalid compression level: " + compression);
		}
		mThreadLocalCompressor = new ThreadLocal<Compressor>() {
			@Override
			protected Compressor initialValue() {
				return new UnsafeGzipCompressor(compression);
			}
		};
	}


	@Override
	public byte[] compress(byte[] bytes) throws CompressorException {
		return mThreadLocalCompressor.get().compress(bytes);
	}


	@Override
	public byte[] uncompress(byte[] bytes) throws CompressorException {
		return mThreadLocalCompressor.get().uncompress(bytes);
	}


	@Override
	public byte[] uncompress(byte[] bytes, int uncompressedSize) throws CompressorException {
		return mThreadLocalCompressor.get().uncompress(bytes, uncompressedSize);
	}


	@Override
	public CompressionAlgorithm getAlgorithm() {
		// Subclasses override this. Only the level differs between them, so their output is
		// readable by any of them.
		return CompressionAlgorithm.GZIP;
	}


	private static class UnsafeGzipCompressor implements Compressor {

		private static final boolean GZIP_COMPATIBLE = true;
		/**
		 * 1 MiB scratch buffer per thread; output larger than this spills into mByteStreamBuffer.
		 */
		private static final int BUFFER_SIZE = 1024 * 1024;

		//NOT thread-safe
		private final Inflater mInflater;
		//NOT thread-safe
		private final Deflater mDeflater;
		//NOT thread-safe
		private final byte[] mByteArrayBuffer;
		//NOT thread-safe
		private final ByteArrayOutputStream mByteStreamBuffer;


		private UnsafeGzipCompressor(final int level) {
			//raw deflate, without zlib header and checksum
			mDeflater = new Deflater(level, GZIP_COMPATIBLE);
			//raw deflate, without zlib header and checksum
			mInflater = new Inflater(GZIP_COMPATIBLE);
			mByteArrayBuffer = new byte[BUFFER_SIZE];
			//Resizes on the fly if necessary
			mByteStreamBuffer = new ByteArrayOutputStream(0);
		}


		/**
		 * @param bytes
		 * @return byte[]
		 */
		@Override
		public byte[] compress(byte[] bytes) {
			byte[] result;
			try {
				mDeflater.setInput(bytes);
				mDeflater.finish();
				//There may be data remaining to be squeezed out
				//(This will fill, but not overflow the byte array buffer)
				int inflatedLength = mDeflater.deflate(mByteArrayBuffer);
				//Did we fill buffer and perhaps overflow it?
				if (inflatedLength >= mByteArrayBuffer.length) {
					// Drains the deflater in buffer-sized chunks, and a chunk shorter than the
					// buffer marks the end. Example: 2.5 MiB of output is written as 1 MiB, 1 MiB,
					// then 0.5 MiB. An exact multiple ends when the next call returns 0.
					while (inflatedLength > 0) { //there were contents
						//Dump the contents into the buffer stream
						mByteStreamBuffer.write(mByteArrayBuffer, 0, inflatedLength);
						if (inflatedLength < mByteArrayBuffer.length) {
							break; //didn't fill up the buffer
						}
						//Attempt to read more data
						inflatedLength = mDeflater.deflate(mByteArrayBuffer);
					}
					//We actually had to use the stream
					result = mByteStreamBuffer.toByteArray();
				} else {
					//The compressed data all fit in the buffer
					result = new byte[inflatedLength];
					System.arraycopy(mByteArrayBuffer, 0, result, 0, inflatedLength);
				}
			} finally {
				//Clean up for the next use
				mByteStreamBuffer.reset();
				// Reset is required before reuse, because after finish() the deflater takes no new
				// input. It sits in finally so a failure does not leave state for the next call.
				mDeflater.reset();
			}
			return result;
		}


		/**
		 * @param bytes - compressed byte[]
		 * @param uncompressedSize - size of the uncompressed data
		 * @return uncompressed byte[]
		 * @throws CompressorException
		 */
		@Override
		public byte[] uncompress(byte[] bytes, int uncompressedSize) throws CompressorException {
			// The result length comes from uncompressedSize, not from the stream. A negative size
			// throws before the inflater is touched.
			byte[] result = new byte[uncompressedSize];
			try {
				mInflater.setInput(bytes);
				//Decompresses directly into the target byte array
				mInflater.inflate(result);
			} catch (DataFormatException e) {
				throw new CompressorException("could not uncompress byte array: " + SysTool.getMessageOrStackTrace(e));
			} finally {
				//Clean up for the next use
				mInflater.reset();
			}
			return result;
		}


		/**
		 * @param bytes - compressed byte[]
		 * @return uncompressed byte[]
		 * @throws CompressorException
		 */
		@Override
		public byte[] uncompress(byte[] bytes) throws CompressorException {
			byte[] result;
			try {
				mInflater.setInput(bytes);
				//There may be data remaining to be squeezed out
				//(This will fill, but not overflow the byte array buffer)
				int inflatedLength = mInflater.inflate(mByteArrayBuffer);
				//Did we fill buffer and perhaps overflow it?
				if (inflatedLength >= mByteArrayBuffer.length) {
					// Same chunked drain as compress; a zero return also ends the loop.
					while (inflatedLength > 0) { //there were contents
						//Dump the contents into the buffer stream
						mByteStreamBuffer.write(mByteArrayBuffer, 0, inflatedLength);
						if (inflatedLength < mByteArrayBuffer.length) {
							break; //didn't fill up the buffer
						}
						//Attempt to read more data
						inflatedLength = mInflater.inflate(mByteArrayBuffer);
					}
					//We actually had to use the stream
					result = mByteStreamBuffer.toByteArray();
				} else {
					//The uncompressed data all fit in the buffer
					result = new byte[inflatedLength];
					System.arraycopy(mByteArrayBuffer, 0, result, 0, inflatedLength);
				}
			} catch (DataFormatException e) {
				throw new CompressorException("could not uncompress byte array: " + SysTool.getMessageOrStackTrace(e));
			} finally {
				//Clean up for the next use
				mByteStreamBuffer.reset();
				// Reset in finally so a corrupt stream does not carry over into the next call on
				// this thread.
				mInflater.reset();
			}
			return result;
		}


		@Override
		public CompressionAlgorithm getAlgorithm() {
			// Never handed out directly; the wrapping class reports the algorithm.
			return CompressionAlgorithm.UNKNOWN;
		}

	}

}
