package com.brirodor.server.io.http;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionStringWriter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.TreeSet;

/**
 * <code>UrlEncodedTransactionWriter</code> writes {@link Transaction} objects as URL-encoded data:
 *
 * <pre>
 *   (pPrefix){Field1=Value1&Field2=Value2&...}
 * </pre>
 */
public class UrlEncodedTransactionWriter extends AbstractTransactionStringWriter {

	/** Constant empty array of Strings */
	private static final String[] EMPTY_ARRAY = new String[0];


	/** The prefix is written at the beginning of each string */
	private final String mPrefix;

	/** The variables that should be written */
	private final String[] mVariables;


	/** A temporary buffer */
	private StringBuilder mBuilder = new StringBuilder();



	/**
	 * Creates a new {@link UrlEncodedTransactionWriter}.
	 *
	 * @param pPrefix		An optional prefix. <tt>null</tt> for no prefix.
	 * @param pCharset		The character set to use for data encoding.
	 * @param pVariables	Optional list of variables that should be written.
	 * 						If not empty, these variables are written instead
	 *						of all variables of the transaction.
	 */
	public UrlEncodedTransactionWriter(
			final String pPrefix,
			final String pCharset,
			final String[] pVariables) {
		super(pCharset);
		mPrefix = pPrefix;
		// Null is treated like an empty list, which means all variables of the transaction are
		// written.
		mVariables = (pVariables == null) ? EMPTY_ARRAY : pVariables;
	}

	/**
	 * Creates a new {@link UrlEncodedTransactionWriter}.
	 *
	 * @param pCharset	The character set to use for data encoding.
	 */
	public UrlEncodedTransactionWriter(final String pCharset) {
		this(null, pCharset, EMPTY_ARRAY);
	}

	@Override
	public UrlEncodedTransactionWriter copy() {
		UrlEncodedTransactionWriter lClone = (UrlEncodedTransactionWriter) super.copy();

		// The builder is reused across calls, so each clone needs its own.
		lClone.mBuilder = new StringBuilder();

		return lClone;
	}



	@Override
	public String toString(Transaction pTransaction) throws IOException {
		// mark the configured variables as consumed
		for (String lVariable : mVariables)
			pTransaction.setConsumed(lVariable);

		// Clears the previous result; this also makes the instance unsafe for concurrent use.
		mBuilder.setLength(0);

		if (mPrefix != null)
			mBuilder.append(mPrefix);

		// A configured list always wins. Otherwise all keys are written, in sorted order when
		// mSortedVariables is set.
		String[] lVariableNames = mVariables.length > 0 ? mVariables :
				(mSortedVariables
					? new TreeSet<String>(pTransaction.getValues().keySet())
					: pTransaction.getValues().keySet())
						.toArray(EMPTY_ARRAY);

		for (int i = 0, n = lVariableNames.length; i < n; i++) {
			String lKey = lVariableNames[i];
			// A missing variable is written with an empty value, e.g. "name=".
			String lValue = pTransaction.getValueAsString(lKey, "");

			// The separator goes before every pair but the first, so the prefix is followed
			// directly by the first key.
			if (i > 0)
				mBuilder.append('&');

			// Keys are written as they are; only values are URL-encoded.
			mBuilder.append(lKey);
			mBuilder.append('=');
			if (lValue.length() > 0)
				mBuilder.append(URLEncoder.encode(lValue, mCharset));
		}

		return mBuilder.toString();
	}
}
