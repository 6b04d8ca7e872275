package com.brirodor.server.provider.localvar.memory;

import com.brirodor.shared.compression.Compressor;
import com.brirodor.shared.compression.CompressorException;

import java.nio.charset.Charset;

/**
 * The object contained in the cache. This object contains a compressed <code>byte</code> array image.
 *
 */
public class CacheObject {

	final Compressor 	mCompressor;
	final Charset    	mCharset;
    public final int  	mUpdateDay;
    public final int  	mUncompressedSize;
    public final byte[] mCompressedBytes;

    CacheObject(final Compressor compressor, final Charset charset, final int updateDay, final int uncompressedSize, final byte[] compressedBytes) {
    	mCompressor = compressor;
    	mCharset = charset;
        mUpdateDay = updateDay;
        mUncompressedSize = uncompressedSize;
        mCompressedBytes = compressedBytes;
    }

    public CacheObject(final Compressor compressor, final Charset charset, final byte[] uncompressedBytes) throws CompressorException {
        // The update day counts whole UTC days since the epoch at 86,400,000 ms per day. For
        // example, 1,700,000,000,000 ms gives day 19675. A null input gives size 0 and a null
        // image.
        this(compressor, charset, (int) (System.currentTimeMillis() / 86400000L), uncompressedBytes == null ? 0 : uncompressedBytes.length, uncompressedBytes == null ? null
                : compressor.compress(uncompressedBytes));
    }

    /**
     * Uncompresses a byte array if this <code>CacheObject</code> possesses a <code>byte</code> image. Otherwise
     * <code>null</code>.
     *
     * @return an uncompressed byte array if this <code>CacheObject</code> possesses a <code>byte</code> image.
     *         Otherwise <code>null</code>.
     * @throws CompressorException
     */
    public byte[] getUncompressedBytes() throws CompressorException {
        // The stored uncompressed size is passed so the decompressor knows the output length.
        return mCompressedBytes == null ? null : mCompressor.uncompress(mCompressedBytes, mUncompressedSize);
    }

    public int getCompressedSize() {
        return mCompressedBytes == null ? 0 : mCompressedBytes.length;
    }

    public String getStringValue() throws CompressorException {
    	final byte[] bytes = getUncompressedBytes();
        // The charset must match the one used to encode the bytes; a missing image gives null.
        return bytes == null ? null : new String(bytes, mCharset);
    }

}
