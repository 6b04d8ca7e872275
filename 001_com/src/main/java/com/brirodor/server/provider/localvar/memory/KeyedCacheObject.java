/*
 * Pairs a key with a CacheObject and serializes the pair to two streams. The header stream gets
 * the compressor, the charset, the length-prefixed key, the update day and both sizes; the payload
 * stream gets only the compressed bytes. The reading constructor consumes the fields in exactly
 * the order write produces them, so the two must change together.
 */
package com.brirodor.server.provider.localvar.memory;

import com.brirodor.shared.compression.Compressor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Wrapper class combining the key String with the CacheObject.
 */
class KeyedCacheObject {

	final String mKey;
	final CacheObject mCacheObject;

	KeyedCacheObject(final String key, final CacheObject cacheObject) {
		assert key != null && cacheObject != null;
		mKey = key;
		mCacheObject = cacheObject;
	}

	KeyedCacheObject(final DataInput in, final DataInput compressedIn) throws IOException {
		// An EOF while reading the compressor, the first field of a record, means the stream ended
		// between records and becomes NormalExitEOFException; an EOF later means a truncated
		// record and is rethrown.
		boolean captureEOF = true;
		try {
			final Compressor compressor = LocalVarMemoryUtils.readCompressor(in);
			captureEOF = false;
			final Charset charset = LocalVarMemoryUtils.readCharset(in);
			// The key length is a 16-bit prefix, matching the writeShort in write.
			final byte[] bytes = new byte[in.readShort()];
			in.readFully(bytes);
			mKey = new String(bytes, charset);
			final int updateDay = in.readInt();
			final int uncompressedSize = in.readInt();
			// The length comes from the header stream but the bytes from compressedIn; a record
			// written with null bytes reads back as an empty array.
			final byte[] compressedBytes = new byte[in.readInt()];
			compressedIn.readFully(compressedBytes);
			mCacheObject = new CacheObject(compressor, charset, updateDay, uncompressedSize, compressedBytes);
		}
		catch (final EOFException e) {
			throw captureEOF ? new NormalExitEOFException() : e;
		}
	}

	/**
	 * Returns the bytes written across both streams; for key "ab" in a one-byte charset with 10
	 * compressed bytes, that is 2+2+4+4+4+10 = 26 plus the compressor and charset counts.
	 */
	public long write(final DataOutput out, final DataOutput compressedOut) throws IOException {
		long byteCount = 0L;
		byteCount += LocalVarMemoryUtils.writeCompressor(out, mCacheObject.mCompressor);
		byteCount += LocalVarMemoryUtils.writeCharset(out, mCacheObject.mCharset);
		final byte[] keyBytes = mKey.getBytes(mCacheObject.mCharset);
		out.writeShort((short) keyBytes.length);
		byteCount += 2;
		out.write(keyBytes);
		byteCount += keyBytes.length;
		out.writeInt(mCacheObject.mUpdateDay);
		byteCount += 4;
		out.writeInt(mCacheObject.mUncompressedSize);
		byteCount += 4;
		out.writeInt(mCacheObject.getCompressedSize());
		byteCount += 4;
		if (mCacheObject.mCompressedBytes != null) {
			compressedOut.write(mCacheObject.mCompressedBytes);
			byteCount += mCacheObject.mCompressedBytes.length;
		}
		return byteCount;
	}

}
