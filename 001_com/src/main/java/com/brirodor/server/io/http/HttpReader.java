package com.brirodor.server.io.http;

import com.brirodor.shared.io.SimpleByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * HttpReader reads data from a {@link InputStream} in a very effective way, the way HTTP data is
 * read. This class can be reused for multiple {@link InputStream}s.
 * This class is <em>not</em> thread-safe.
 */
public class HttpReader {

	/**
	 * Both the read chunk size and the initial capacity of the reusable output buffer.
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Creates a new ByteArrayOutputStream, we reuse the same instance to avoid a lot of overhead
	 * for creation and initialization of the backing byte array.
	 */
	private final SimpleByteArrayOutputStream mBaos = new SimpleByteArrayOutputStream(BUFFER_SIZE);
	/** A reusable byte buffer for HTTP data read */
	private final byte[] mBytes = new byte[BUFFER_SIZE];


	/**
	 * Reads all data from the specified stream and returns the result as String in the specified
	 * character set.
	 *
	 * @param pStream	The stream to read from.
	 * @param pCharset	The character set to read with.
	 * @throws UnsupportedEncodingException The specified character set is not supported.
	 * @throws IOException Error while reading the data.
	 */
	public String readAll(final InputStream pStream, final String pCharset) throws IOException {

		// we reuse the created byte array output stream (only its buffer is reused, not the contents of
		// course
		mBaos.reset();

		int lReadCount;
		// read may return fewer bytes than requested, so only lReadCount bytes are copied. The
		// loop blocks until the stream reports its end.
		while ((lReadCount = pStream.read(mBytes, 0, BUFFER_SIZE)) != -1) {
			mBaos.write(mBytes, 0, lReadCount);
		}

		// The decoded result reflects only this call's data, since mBaos was reset. The instance
		// must not be shared between threads.
		return mBaos.toString(pCharset);
	}

	/**
	 * Reads all data from the specified stream and returns the result as byte array.
	 *
	 * @param pStream	The stream to read from.
	 * @throws IOException Error while reading the data.
	 */
	public byte[] readAll(final InputStream pStream) throws IOException {

		// we reuse the created byte array output stream (only its buffer is reused, not the contents of
		// course
		mBaos.reset();

		int lReadCount;
		while ((lReadCount = pStream.read(mBytes, 0, BUFFER_SIZE)) != -1) {
			mBaos.write(mBytes, 0, lReadCount);
		}

		return mBaos.toByteArray();
	}

}
