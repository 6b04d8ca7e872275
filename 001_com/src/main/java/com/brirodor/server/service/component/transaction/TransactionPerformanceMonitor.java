package com.brirodor.server.service.component.transaction;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.performance.PerformanceMonitor;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * {@link Component} that measures the number of processed {@link Transaction}s with a
 * {@link PerformanceMonitor}.
 * 
 */
public class TransactionPerformanceMonitor extends AbstractComponent<Transaction, Transaction> {
	/** Instance that owns the {@link #mPerformanceMonitor}. */
	private final TransactionPerformanceMonitor mModel;

	/** {@link PerformanceMonitor} of this {@link Component}. */
	private final PerformanceMonitor mPerformanceMonitor;

	/**
	 * Creates a new {@link TransactionPerformanceMonitor}.
	 * 
	 * @param configuration {@link Configuration} of this {@link Component}.
	 * @param child Child {@link Component}.
	 * @throws ConfigurationException If configuration parameters are incorrect.
	 */
	public TransactionPerformanceMonitor(final Configuration configuration,
										 final Component<Transaction, ?, ?> child)
										 throws ConfigurationException {

		super(configuration, child);

		// The shared monitor is removed on terminate only by the instance recorded here.
		mModel = this;
		// The monitor is looked up by the component's full name.
		mPerformanceMonitor = PerformanceMonitor.getInstance(getFullName());

		// The PerformanceMonitor section's AutoLogTime is the default, falling back to the
		// monitor's current interval. The component's own AutoLogTime below overrides it.
		int logInterval = Configuration.valueOf(configuration.getProfile(), "PerformanceMonitor").
				getValue("AutoLogTime", mPerformanceMonitor.getLogInterval());
		if (logInterval < 0) {

			throw new ConfigurationException("invalid parameter 'AutoLogTime' in [PerformanceMonitor]: " + logInterval);
		}

		logInterval = configuration.getValue("AutoLogTime", logInterval);
		// Both levels are checked separately, so the error names the section holding the negative
		// value.
		if (logInterval < 0) {

			throw new ConfigurationException("invalid " + configuration.getParameter("AutoLogTime") +
					" in section " + configuration.getName() + ": " + logInterval);
		}

		mPerformanceMonitor.setLogInterval(logInterval);
	}

	/** Increments the {@link #mPerformanceMonitor}. */
	@Override
	public void request(final Transaction transaction) throws ComponentException {

		// Counted before forwarding, so requests the child rejects are counted too.
		mPerformanceMonitor.add();
		mChild.request(transaction);
	}

	/** Sends the active {@link Transaction} to the parent node. */
	@Override
	public void response(final Transaction transaction) throws ComponentException {

		mParent.response(transaction);
	}

	/** Terminates this {@link Component}. */
	@Override
	public void terminate() {

		try {

			super.terminate();
		} finally {

			// Runs in finally, so the monitor is removed even if the base terminate throws.
			if (this == mModel) {

				PerformanceMonitor.removeInstance(mPerformanceMonitor);
			}
		}
	}
}
