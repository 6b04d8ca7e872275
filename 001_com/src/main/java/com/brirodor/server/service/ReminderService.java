/*
 * Under a SchedulerService, each run of ReminderProcess reads the entries that are due from a
 * ReminderProvider and makes a Transaction from each one. These are sent through
 * Transaction2Thread to Transaction2Project for pProjectName. When ExpiryTime is positive, a run
 * first fetches and discards entries older than now minus that time. Transactions returned by the
 * child are terminated in response.
 */
package com.brirodor.server.service;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.reminder.ReminderProvider;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.process.AbstractComponentProcess;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ReminderService extends AbstractShortcutService {

	private static final Logger LOG = Logger.getLogger(ReminderService.class);

	public ReminderService(Configuration pCfg, String pProjectName) throws ConfigurationException {
		super(pCfg);
		mInternalService = new SchedulerService(pCfg,
				new ReminderProcess(pCfg,
						new Transaction2Thread(pCfg,
								new Transaction2Project(pCfg, pProjectName))));
	}

	private static class ReminderProcess extends AbstractComponentProcess<Transaction> {

		private static final String CFG_PROVIDER = "Provider";
		private static final String CFG_EXPIRY_TIME = "ExpiryTime";
		private static final String CFG_EXPIRY_TIME_UNIT = "ExpiryTimeUnit";

		/**
		 * Zero, the default, turns off removing outdated entries.
		 */
		private static final long DEF_EXPIRY_TIME = 0L;
		private static final String DEF_EXPIRY_TIME_UNIT = TimeUnit.SECONDS.toString();

		private final ReminderProvider mProvider;
		/**
		 * Stored in milliseconds; zero means no expiry pass.
		 */
		private final long mExpiryTime;

		private ReminderProcess(Configuration pCfg, Component<Transaction, ?, ?> pChild) throws ConfigurationException {
			super(pCfg, pChild);

			// reminder provider
			try {
				// Looks up the named provider in ProviderPool as a ReminderProvider. A
				// ProviderException becomes a ConfigurationException.
				mProvider = ProviderPool.get(pCfg.getTrimmedRequiredValue(CFG_PROVIDER), ReminderProvider.class);
			} catch (ProviderException e) {
				throw new ConfigurationException(
						"invalid " + pCfg.getParameter(CFG_PROVIDER) + ": " + e.getMessage());
			}

			// expiry time
			final long expiryTime = pCfg.getValue(CFG_EXPIRY_TIME, DEF_EXPIRY_TIME);
			if (expiryTime < 0)
				throw new ConfigurationException(
						"invalid " + pCfg.getParameter(CFG_EXPIRY_TIME) + ": " + expiryTime);
			if (expiryTime == 0) {
				mExpiryTime = 0;
			} else {
				final String expiryTimeUnitName = pCfg.getTrimmedValue(CFG_EXPIRY_TIME_UNIT, DEF_EXPIRY_TIME_UNIT);
				try {
					// The unit name is matched case-insensitively. For example, ExpiryTime 2 with
					// unit "hours" gives HOURS.toMillis(2) = 7200000 ms. An unknown name is a
					// configuration error.
					mExpiryTime = TimeUnit.valueOf(expiryTimeUnitName.toUpperCase()).toMillis(expiryTime);
				} catch (IllegalArgumentException e) {
					throw new ConfigurationException(
							"invalid " + pCfg.getParameter(CFG_EXPIRY_TIME_UNIT) + ": " + expiryTimeUnitName);
				}
			}

		}

		@Override
		public void request(Void pInput) throws ComponentException {
			try {
				// One timestamp serves both the expiry cutoff and the due check, so both phases
				// use the same instant.
				Date timestamp = new Date();
				// remove expired entries
				if (mExpiryTime > 0) {
					// With mExpiryTime 7200000, the cutoff is two hours before timestamp. Each
					// non-null result of next(expiryDate) counts as one removed entry, and the
					// loop ends when the provider returns null.
					Date expiryDate = new Date(timestamp.getTime() - mExpiryTime);
					int noDeleted = 0;
					while (mProvider.next(expiryDate) != null) {
						noDeleted++;
					}
					if (noDeleted > 0) {
						LOG.log(LogCode.DBG_INFO,
								"removed " + noDeleted + " outdated entries from " + mProvider.getName());
					}
				}
				// Drains all entries due by timestamp, and checks for interruption before fetching
				// each entry.
				while (true) {
					if (mIsInterrupted)
						throw new InterruptedComponentException();
					// get next entry of provider
					Map<String, Object> nextEntry = mProvider.next(timestamp);
					if (nextEntry == null)
						break;
					// create new transaction with entry data
					Transaction trx = new Transaction();
					try {
						for (Map.Entry<String, Object> fieldEntry : nextEntry.entrySet()) {
							Object fieldValue = fieldEntry.getValue();
							// Fields with null values are skipped. A null key with a non-null
							// value aborts with a ComponentException.
							if (fieldValue != null) {
								if (fieldEntry.getKey() == null)
									throw new ComponentException("empty field name not allowed");
								trx.set(fieldEntry.getKey(), fieldValue);
							}
						}
						// hand the transaction over to the child
						mChild.request(trx);
						// Ownership passes to the child once request returns, so clearing trx
						// keeps the finally from terminating it. If the hand-off fails, the
						// finally terminates it.
						trx = null;
					} finally {
						if (trx != null)
							trx.terminate();
					}
				}
			} catch (InterruptedException e) {
				// An InterruptedException from the calls above is turned into
				// InterruptedComponentException.
				throw new InterruptedComponentException();
			} finally {
				// The child is always finished, even after an interrupt or failure.
				mChild.finish();
			}
		}

		@Override
		public void response(Transaction pChildOutput) throws ComponentException {
			// Transactions coming back from the child are terminated here.
			pChildOutput.terminate();
		}

	}

}
