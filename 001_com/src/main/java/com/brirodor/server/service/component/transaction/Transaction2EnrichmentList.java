/*
 * Writes the values of each incoming transaction into an enrichment list from a named provider.
 * When the run finishes with no error and no interruption, that list is made active. The list is
 * created lazily from the keys of the first non-empty transaction, and all list access goes
 * through one lock. A failed request sets mIsError so finish skips activation. finish terminates
 * the wrapper and resets all state for the next run.
 */
package com.brirodor.server.service.component.transaction;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.enrichmentlist.EnrichmentListProvider;
import com.brirodor.server.provider.enrichmentlist.EnrichmentListWrapper;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListDuplicateException;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListIOException;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Void output type means there is no child; each handled transaction is answered straight back
 * to the parent.
 */
public class Transaction2EnrichmentList extends AbstractComponent<Transaction, Void> {

    private final EnrichmentListProvider mProvider;
    private final Lock mLock;
    private final Component<Transaction, ?, ?> mModel;
    private EnrichmentListWrapper mEnrichmentListWrapper;
    private boolean mIsError;
    private int mCount;

    public Transaction2EnrichmentList(Configuration configuration, String providerName) throws ConfigurationException {
        this(configuration, providerName, EnrichmentListProvider.class);
    }

    protected <T extends EnrichmentListProvider> Transaction2EnrichmentList(Configuration configuration, String providerName,
            Class<T> clazz) throws ConfigurationException {
        super(configuration);

        try {
            // Provider lookup failures become a ConfigurationException, so a bad provider name
            // fails at construction.
            mProvider = ProviderPool.get(providerName, clazz);
        } catch (ProviderException e) {
            throw new ConfigurationException(e.getMessage());
        }

        mLock = new ReentrantLock();
        mModel = this;
    }

    @Override
    public void request(Transaction transaction) throws ComponentException {
        if (this != mModel) {
            mModel.request(transaction);
            return; // *** RETURN !!!
        } else {
            // Empty transactions create no list, are not counted and get no response.
            if (transaction.getValues().isEmpty()) {
                return; // *** RETURN !!!
            }

            boolean success = false;

            try {
                // Waiting interruptibly lets an interrupted run stop with the number of records
                // processed so far.
                mLock.lockInterruptibly();

                try {
                    if (mEnrichmentListWrapper == null) {
                        try {
                            // The list header comes from the keys of the first non-empty
                            // transaction only.
                            mEnrichmentListWrapper = mProvider.createList(transaction.getValues().keySet());
                        } catch (EnrichmentListException e) {
                            throw new ComponentException(e.getMessage());
                        }
                    }

                    // Update EnrichmentList
                    try {
                        mProvider.update(mEnrichmentListWrapper, transaction.getValues());
                    } catch (EnrichmentListDuplicateException e) {
                        // Duplicates are logged with a 1-based record number and both records as
                        // maps, then processing continues. For example, a duplicate on the third
                        // record is logged as record 3.
                        log(LogCode.SRV_1611, mCount + 1, e.getMessage(), transaction.getValues(),
                                SysTool.toMap(mEnrichmentListWrapper.getHeader(), e.getOriginalRecord()));
                    } catch (EnrichmentListIOException e) {
                        // I/O failures abort the request, leaving success false so the run is
                        // marked as failed.
                        throw new ComponentException(e.getMessage());
                    } catch (EnrichmentListException e) {
                        log(LogCode.SRV_1612, mCount + 1, e.getMessage());
                    }

                    // Counted even when the update was logged as a duplicate or failure.
                    ++mCount;

                    // Allow transaction to be continued
                    mParent.response(transaction);
                } finally {
                    mLock.unlock();
                }

                success = true;
            } catch (InterruptedException e) {
                throw new InterruptedComponentException(mCount);
            } finally {
                // Any exception, including runtime ones and interruption, sets mIsError.
                if (!success) {
                    // An error occurred
                    mIsError = true;
                }
            }
        }
    }

    @Override
    public void finish() throws ComponentException {
        try {
            super.finish();
        } finally {
            if (this == mModel) {
                try {
                    mLock.lockInterruptibly();
                    try {
                        if (mEnrichmentListWrapper != null) {
                            try {
                                // Activation happens only for runs with no interruption and no
                                // error; the wrapper is terminated in every case.
                                if (!mIsInterrupted && !mIsError) {
                                    mProvider.setActive(mEnrichmentListWrapper);
                                }
                            } catch (EnrichmentListIOException e) {
                                throw new ComponentException(e.getMessage());
                            } finally {
                                try {
                                    mEnrichmentListWrapper.terminate();
                                } catch (EnrichmentListIOException lie) {
                                    log(LogLevel.ERROR, lie.getMessage());
                                } finally {
                                    // Reset in a finally block so the next run starts fresh even
                                    // if setActive or terminate failed.
                                    mEnrichmentListWrapper = null;
                                    mIsError = false;
                                    mCount = 0;
                                }
                            }
                        }
                    } finally {
                        mLock.unlock();
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedComponentException();
                }
            }
        }
    }
}
