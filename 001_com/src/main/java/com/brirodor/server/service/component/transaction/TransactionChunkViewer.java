package com.brirodor.server.service.component.transaction;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * {@link Component} that counts the processed {@link Transaction}s and writes the count to the
 * log after each chunk.
 * 
 */
public class TransactionChunkViewer extends AbstractComponent<Transaction, Transaction> {
	/** Number of {@link Transaction}s until a message should be written to the log. 0 disables it. */
	private final int mChunks;

	/** Number of processed requests since the last log message. */
	private int mCount = 0;

	/**
	 * Creates a new {@link TransactionChunkViewer}.
	 * 
	 * @param configuration {@link Configuration} of this {@link Component}.
	 * @param chunks Chunk size, must be a non-negative integer.
	 * @param child Child {@link Component}.
	 * @throws ConfigurationException If the chunk size is invalid.
	 */
	public TransactionChunkViewer(final Configuration configuration,
								  final Double chunks,
								  final Component<Transaction, ?, ?> child)
								  throws ConfigurationException {

		super(configuration, child);

		mChunks = chunks.intValue();
		// Chunks must be a whole number of at least 0; 0 disables logging, and 12.5 is rejected.
		if (mChunks != chunks.doubleValue() || mChunks < 0) {

			throw new ConfigurationException(TransactionChunkViewer.class.getSimpleName()
					+ ": invalid chunk view " + chunks);
		}
	}

	/** Forwards the request and increments the request counter. */
	@Override
	public void request(final Transaction transaction) throws ComponentException {
		try {

			mChild.request(transaction);
		} finally {

			// Counted in finally, so failed requests count as processed too.
			if (mChunks > 0) {

				mCount++;
				// With chunks 1000, "1,000 processed transactions" is logged after every 1000th
				// request and the counter restarts.
				if (mCount >= mChunks) {

					log(LogLevel.INFO, String.format("%,d processed transactions", mCount));
					mCount = 0;
				}
			}
		}
	}

	/**
	 * Forwards the response to the parent.
	 * 
	 * @param transaction {@link Transaction} containing the response.
	 * @throws ComponentException If processing/sending the response failed.
	 */
	@Override
	public void response(final Transaction transaction) throws ComponentException {

		mParent.response(transaction);
	}

	/**
	 * Finishes this {@link Component} and logs the remaining count.
	 * 
	 * @throws ComponentException If finishing of the child {@link Component}s fails.
	 */
	@Override
	public void finish() throws ComponentException {

		try {

			super.finish();
		} finally {

			// Logs the remainder even if finishing the child fails. With chunks 1000 and 2500
			// requests, two chunk messages appear during processing and "500" appears at finish.
			if (mChunks > 0 && mCount > 0) {

				log(LogLevel.INFO, String.format("%,d processed transactions", mCount));
				mCount = 0;
			}
		}
	}
}
