package com.brirodor.server.io.http;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

/**
 * <code>UrlEncodedTransactionReader</code> reads {@link Transaction} objects as URL-encoded data
 * in the following format:
 *
 * <pre>
 *   Field1=Value1&Field2=Value2&...
 * </pre>
 */
public class UrlEncodedTransactionReader extends AbstractTransactionReader {

	/** A {@link HttpReader} for reading HTTP request data */
	private HttpReader mHttpReader = new HttpReader();

	/**
	 * Creates a new {@link UrlEncodedTransactionReader}.
	 *
	 * @param pCharset	The charset to use for data parsing.
	 * @throws IllegalArgumentException The specified character set is not supported or illegal
	 */
	public UrlEncodedTransactionReader(final String pCharset) throws IllegalArgumentException {
		setCharset(pCharset);
	}

	@Override
	public UrlEncodedTransactionReader copy() {
		UrlEncodedTransactionReader lClone = (UrlEncodedTransactionReader) super.copy();

		// HttpReader holds reusable buffers, so each clone needs its own instance.
		lClone.mHttpReader = new HttpReader();

		return lClone;
	}



	/** {@inheritDoc} */
	@Override
	public void read(InputStream pInputStream, Transaction pTransaction) throws IOException {
		// The whole stream is read and decoded in mCharset before any field is parsed.
		read(mHttpReader.readAll(pInputStream, mCharset), pTransaction);
	}

	@Override
	public void read(final String pData, final Transaction pTransaction) throws IOException {
		// Null data leaves the transaction unchanged.
		if (pData == null)
			return;

		int lLen = pData.length();
		for (int lPos = 0; lPos < lLen;) {
			int lAmpPos = pData.indexOf('&', lPos);
			if (lAmpPos < 0)
				lAmpPos = lLen;

			// Empty segments, as from "&&" or a trailing '&', are skipped.
			if (lAmpPos > lPos) {
				final int lEqualSignPos = pData.indexOf('=', lPos);
				// A segment without '=' is ignored. Only the first '=' splits, so "a=b=c" sets a
				// to "b=c".
				if (lEqualSignPos >= 0 && lEqualSignPos < lAmpPos) {
					final String lKey =
							URLDecoder.decode(pData.substring(lPos, lEqualSignPos), mCharset);

					final String lValue =
							URLDecoder.decode(pData.substring(lEqualSignPos + 1, lAmpPos), mCharset);

					pTransaction.set(lKey, lValue);
				}
			}

			// Example: "x=1&&y" sets only x, then moves past each '&' until lPos reaches lLen.
			lPos = lAmpPos + 1;
		}
	}
}
