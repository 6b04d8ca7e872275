package com.brirodor.server.io.http;

import com.brirodor.server.io.common.PlaceholderTransactionWriter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A {@link UrlEncodedPlaceholderTransactionWriter} can write variable values into a template.
 * The values will be UrlEncoded if they contain special characters.
 */
public class UrlEncodedPlaceholderTransactionWriter extends PlaceholderTransactionWriter {


	/**
	 * Creates a new {@link UrlEncodedPlaceholderTransactionWriter} for the specified character set.
	 *
	 * @param pTemplate The template, placeholders will be changed for the transaction values.
	 * @param pCharset	The character set the template is encoded in.
	 */
	public UrlEncodedPlaceholderTransactionWriter(final String pTemplate, final String pCharset) {
		super(pTemplate, pCharset);
	}


	@Override
	protected String formatValue(String pValue) throws UnsupportedEncodingException {
		// Form encoding: a space becomes '+', and characters other than letters, digits and ".-*_"
		// become %XX bytes in mCharset. Example: "a b&c" gives "a+b%26c".
		return URLEncoder.encode(pValue, mCharset);
	}

}
