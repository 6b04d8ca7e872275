package com.brirodor.server.plugin.localvar;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolEvent;
import com.brirodor.server.cuc.pool.CucPoolEventListener;
import com.brirodor.server.cuc.pool.MatrixCompatibilityException;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.workflow.SequencePlugin;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.localvar.LocalVarException;
import com.brirodor.server.provider.localvar.LocalVarProvider;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This plugin passes the given LocalVarIn variable alone into all contained plug-ins, afterwards the LocalVarOut variable is used
 * as updated LocalVarIn variable as the output of the contained plug-ins. The LocalVarIn and the LocalVarOut can be the same
 * variables or different ones. If the value of RefVar is not set in the transaction, then this plugin simply passes the transaction
 * into the contained plug-ins.
 */
public class LocalVarPlugin extends SequencePlugin implements LocalVarPluginReadWrite, CucPoolEventListener
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // static fields
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** configuration key for the name of the local var provider */
    private static final String CFG_PROVIDER = "Provider";

    /** configuration key for the variable name that is used to retrieve the old value */
    private static final String CFG_REF_VAR = "RefVar";

    /** configuration key for the input variable name */
    private static final String CFG_LOCAL_VAR_IN = "LocalVarIn";

    /** configuration key for the output variable name */
    private static final String CFG_LOCAL_VAR_OUT = "LocalVarOut";

    /** specifies whether or not the LocalVarIn should not be removed from the runtime environment afterwards */
    private static final String CFG_PRESERVE_LOCAL_VAR_IN = "PreserveLocalVarIn";

    /** specifies whether or not the LocalVarOut should not be removed from the runtime environment afterwards */
    private static final String CFG_PRESERVE_LOCAL_VAR_OUT = "PreserveLocalVarOut";

    /** default for preserving the LocalVarIn */
    private static final boolean DEF_PRESERVE_LOCAL_VAR_IN = false;

    /** default for preserving the LocalVarOut */
    private static final boolean DEF_PRESERVE_LOCAL_VAR_OUT = false;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // instance fields
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** the local var provider used for locking and storage and retrieval */
    protected final LocalVarProvider mProvider;

    /** the name of the local var provider used for locking */
    protected final String mProviderName;

    /** the name of the string variable that is used to retrieve the old value */
    protected final String mRefVar;

    /** the input variable name */
    protected final String mInput;

    /** the output variable name */
    protected final String mOutput;

    /** indicates whether no output variable is configured, so nothing is written back to the provider */
    protected final boolean mIsReadonly;

    /** specifies whether the LocalVarIn is not removed from the runtime environment */
    protected final boolean mPreserveLocalVarIn;

    /** Specifies whether the LocalVarOut is not removed from the runtime environment. */
    protected final boolean mPreserveLocalVarOut;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * see {@link Plugin}
     * 
     * @param pConfiguration the configuration for this plugin
     * @param pPlugins the contained plugins
     * 
     * @throws ConfigurationException if configuration fails
     */
    public LocalVarPlugin(PluginConfiguration pConfiguration, Plugin<?>... pPlugins) throws ConfigurationException
    {
        // Provider, RefVar and LocalVarIn are required. LocalVarOut is optional, and leaving it
        // out makes the plugin read only.
        this(
            pConfiguration,
            pConfiguration.getTrimmedRequiredValue(CFG_PROVIDER),
            pConfiguration.getTrimmedRequiredValue(CFG_REF_VAR),
            pConfiguration.getTrimmedRequiredValue(CFG_LOCAL_VAR_IN),
            pConfiguration.getTrimmedValue(CFG_LOCAL_VAR_OUT),
            pConfiguration.getValue(CFG_PRESERVE_LOCAL_VAR_IN, DEF_PRESERVE_LOCAL_VAR_IN),
            pConfiguration.getValue(CFG_PRESERVE_LOCAL_VAR_OUT, DEF_PRESERVE_LOCAL_VAR_OUT),
            pPlugins);
    }

    /**
     * see {@link Plugin}
     * 
     * @param pConfiguration the configuration for this plugin
     * @param pProviderName name of the local var provider
     * @param pRefVar the name of the string variable that is used to retrieve the old value
     * @param pInput the name of the local variable that is made available to the contained plug-ins
     * @param pOutput the name of the local variable that is retrieved after the execution of the contained plug-ins
     * @param pPreserveLocalVarIn whether or not the LocalVarIn should not be removed from the transaction afterwards
     * @param pPreserveLocalVarOut whether or not the LocalVarOut should not be removed from the transaction afterwards
     * @param pPlugins the contained plugins
     * 
     * @throws ConfigurationException if configuration fails
     */
    LocalVarPlugin(PluginConfiguration pConfiguration, String pProviderName, String pRefVar, String pInput, String pOutput,
            boolean pPreserveLocalVarIn, boolean pPreserveLocalVarOut, Plugin<?>... pPlugins)
            throws ConfigurationException
    {
        super(pConfiguration, pPlugins);

        mProviderName = pProviderName;
        try
        {
            // A provider that is missing or of the wrong type becomes a ConfigurationException, so
            // a bad provider name fails at configuration rather than on the first transaction.
            mProvider = ProviderPool.get(mProviderName, LocalVarProvider.class);
        }
        catch (ProviderException e)
        {
            throw new ConfigurationException(e.getMessage());
        }

        mRefVar = pRefVar;
        mInput = pInput;
        mOutput = pOutput;
        // Without an output variable nothing is ever written back to the provider and no lock is
        // taken.
        mIsReadonly = (pOutput == null);

        mPreserveLocalVarIn = pPreserveLocalVarIn;
        mPreserveLocalVarOut = pPreserveLocalVarOut;

        // With no contained plugins, the only lasting effect is LocalVarIn left on the
        // transaction. So this is allowed only when the plugin is read only and LocalVarIn is
        // preserved.
        if (pPlugins.length == 0 && (!mIsReadonly || !mPreserveLocalVarIn))
        {
            throw new ConfigurationException("empty plugin list is only enabled in read only mode with preserve input");
        }

        // Registers for CUC pool events so matrix properties are checked against the provider
        // before a CUC is added. Only the model instance unregisters in terminate().
        CucPool.getInstance().addEventListener(this);
        logDebug("initialized " + mProvider.getName() + (mIsReadonly ? " readonly" : " read/write"));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // protected override methods (from SequencePlugin)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    protected boolean isPCEnabled()
    {
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // public override Plugin methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public Void onProcess(Transaction pTransaction) throws CheckedPluginException, InterruptedException
    {
        // Stays true when RefVar is absent or blank. The contained plugins then run once without
        // any provider access.
        boolean processUnlocked = true;
        final Object refVarVal = pTransaction.getValue(mRefVar);
        if (refVarVal != null)
        {
            // RefVar is marked consumed as soon as it has a value, even a blank one.
            pTransaction.setConsumed(mRefVar);
            final String refVar = refVarVal.toString();

            // A key that is blank after trimming is treated like an absent key.
            if (SysTool.trim2Null(refVar) != null)
            {
                processUnlocked = false;

                try
                {
                    if (mIsReadonly)
                    {
                        try
                        {
                            // Read only path: no lock is taken. Because of the finally, the
                            // contained plugins still run and LocalVarIn is still cleaned up when
                            // the read throws. The LocalVarException then reaches handleError.
                            addToTransaction(pTransaction, mProvider.get(refVar));
                        }
                        finally
                        {
                            // pause performance counter
                            mPerformanceCounter.pause();
                            // The counter is paused so the time spent in the contained plugins is
                            // not charged to this plugin. It is resumed in the finally even if
                            // they throw.
                            try
                            {
                                super.onProcess(pTransaction);
                            }
                            finally
                            {
                                // resume performance counter
                                mPerformanceCounter.resume();
                                removeFromTransaction(pTransaction);
                            }
                        }
                    }
                    else
                    {
                        // Returns true only for the first plugin locking this provider and key in
                        // the transaction. Only that plugin takes and releases the provider lock.
                        // A nested plugin on the same key proceeds without locking, and its stored
                        // value is later overwritten by the outer plugin's.
                        final boolean lockedByThisPlugin = pTransaction.lock(mProviderName, refVar);
                        if (lockedByThisPlugin)
                        {
                            try
                            {
                                mProvider.lock(refVar);
                            }
                            catch (LocalVarException e)
                            {
                                pTransaction.unlock(mProviderName, refVar);
                                throw e;
                            }
                        }
                        else
                        {
                            logWarn(
                                pTransaction,
                                "trying to access the same local variable twice in read/write mode in [" + mProviderName
                                        + "] for key " + mRefVar + "='" + refVar + "' in the same transaction. " + mOutput
                                        + " will be overwritten by the " + CFG_LOCAL_VAR_OUT
                                        + " of " + "the first plug-in that locked this key");
                        }
                        try
                        {
                            String toStore;
                            try
                            {
                                // The value is read only after the lock, so the read, the
                                // contained plugins and the put form one locked read-modify-write.
                                addToTransaction(pTransaction, mProvider.get(refVar));
                            }
                            finally
                            {
                                // pause performance counter
                                mPerformanceCounter.pause();
                                try
                                {
                                    super.onProcess(pTransaction);
                                }
                                finally
                                {
                                    // resume performance counter
                                    mPerformanceCounter.resume();
                                    // This is null when no output value was set, and that null is
                                    // what gets put.
                                    toStore = removeFromTransaction(pTransaction);
                                }
                            }
                            // Reached only if the read and the contained plugins completed without
                            // throwing. On failure nothing is stored, but the lock is still
                            // released.
                            mProvider.put(refVar, toStore);
                        }
                        finally
                        {
                            // Only the plugin that took the lock releases it. The transaction lock
                            // is released before the provider lock.
                            if (lockedByThisPlugin)
                            {
                                pTransaction.unlock(mProviderName, refVar);
                                mProvider.unlock(refVar);
                            }
                        }
                    }
                }
                catch (LocalVarException e)
                {
                    // Covers failures of the provider's lock, get and put. processUnlocked is
                    // already false, so the contained plugins are not run a second time.
                    handleError(
                        pTransaction,
                        "failed to process local variable for " + mRefVar + "=" + "'" + refVarVal + "'" + ": "
                                + e.getMessage());
                }
            }
        }

        // Reached only when RefVar is missing or blank.
        if (processUnlocked)
        {
            // pause performance counter
            mPerformanceCounter.pause();
            try
            {
                super.onProcess(pTransaction);
            }
            finally
            {
                // resume performance counter
                mPerformanceCounter.resume();
                // Only the cleanup matters here. The returned output value is discarded because
                // there is no key to store it under.
                removeFromTransaction(pTransaction);
            }
        }
        return null;
    }

    /**
     * Adds the local variable to the transaction.
     * 
     * @param pTransaction the transaction
     * @param pValue the variable value
     */
    protected void addToTransaction(Transaction pTransaction, String pValue)
    {
        // The raw provider value, possibly null, is handed to maybeSetTrimmed under the LocalVarIn
        // name.
        pTransaction.maybeSetTrimmed(mInput, pValue);
    }

    /**
     * Removes the local variable from the transaction and returns the stored object if the output variable is not null.
     * 
     * @param pTransaction the transaction
     * @return the stored value
     */
    protected String removeFromTransaction(Transaction pTransaction)
    {
        // Returns null when no output variable is configured or the output variable has no value.
        String res = null;
        // The output is read before the input is removed, as both may name the same variable.
        if (mOutput != null)
        {
            final Object object = pTransaction.getValue(mOutput);
            if (object != null)
            {
                res = object.toString();
                // The output variable is removed only when it had a value.
                if (!mPreserveLocalVarOut)
                {
                    pTransaction.removeVariable(mOutput);
                }
            }
        }
        if (!mPreserveLocalVarIn)
        {
            pTransaction.removeVariable(mInput);
        }
        return res;
    }

    /** {@inheritDoc} */
    @Override
    public void terminate()
    {
        super.terminate();
        // Only the model instance removes the listener from the CucPool.
        if (this == mModel)
        {
            CucPool.getInstance().removeEventListener(this);
        }
    }

    @Override
    public List<String> getReadWriteProviders()
    {
        // Read only plugins write to no provider, so they report an empty list.
        if (mIsReadonly)
        {
            return Collections.<String> emptyList();
        }
        else
        {
            return Arrays.asList(mProvider.getName());
        }
    }

    @Override
    public void onEvent(CucPoolEvent pEventType, Cuc pEventCuc) throws EventException
    {
        try
        {
            switch (pEventType)
            {
            case BEFORE_ADD:
                // Both OPERATIONAL and RFP CUCs are checked, but new properties are stored only
                // for OPERATIONAL ones. For RFP this is a compatibility check only.
                if (pEventCuc.getStatus() == Status.OPERATIONAL || pEventCuc.getStatus() == Status.RFP)
                {
                    // The provider's properties lock makes reading, checking and setting the
                    // properties atomic with respect to other plugins sharing this provider.
                    synchronized (mProvider.getLocalVarPropertiesLock())
                    {
                        String newProps = LocalVarUtils.checkLocalVarProperties(getName(), pEventCuc, mProvider, mInput,
                            mOutput);
                        if (newProps != null && pEventCuc.getStatus() == Status.OPERATIONAL)
                        {
                            mProvider.setLocalVarProperties(newProps);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
        catch (MatrixCompatibilityException e)
        {
            // An incompatible matrix variable becomes an EventException for the CUC pool.
            throw new EventException(e);
        }
    }
}
