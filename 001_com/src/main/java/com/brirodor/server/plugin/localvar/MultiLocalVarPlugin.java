/*
 * Wraps a sequence of child plugins with a chain of local-variable plugins, one per configured
 * entry. The entries come either from named sub-configurations or from parallel CSV lists. The
 * constructor checks the list lengths and that read/write entries of each provider are
 * consecutive, recording those providers in order. For each transaction onProcess builds a sort
 * key per wrapper from its reference variable, sorts the wrappers, and then moves mCurrentIndex
 * through them across nested onProcess calls until the final step runs the child sequence.
 * terminate releases this plugin and every wrapped plugin once.
 */
package com.brirodor.server.plugin.localvar;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.workflow.SequencePlugin;
import com.brirodor.server.provider.localvar.LocalVarProvider;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.ConfigurationResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MultiLocalVarPlugin extends SequencePlugin implements LocalVarPluginReadWrite
{
    /*
     * configuration
     */
    private static final String CFG_PLUGINS = "LocalVarPlugins";
    /**
     * Used only when LocalVarPlugins is empty: Providers, RefVars, LocalVarInputs and
     * LocalVarOutputs are parallel CSV lists, so element i of each configures wrapper i and all
     * lengths must be equal.
     */
    private static final String CFG_PROVIDERS = "Providers";
    private static final String CFG_REF_VARS = "RefVars";
    private static final String CFG_LOCAL_VAR_INPUTS = "LocalVarInputs";
    private static final String CFG_LOCAL_VAR_OUTPUTS = "LocalVarOutputs";
    /**
     * Optional boolean lists; if absent, every entry defaults to false.
     */
    private static final String CFG_PRESERVE_LOCAL_VAR_INPUTS = "PreserveLocalVarInputs";
    private static final String CFG_PRESERVE_LOCAL_VAR_OUTPUTS = "PreserveLocalVarOutputs";
    /*
     * variables
     */
    private static final Comparator<LocalVarWrapper> LV_COMPARATOR = new LocalVarComparator();

    /**
     * Distinct provider names of read/write wrappers in configured order, built once in the
     * constructor.
     */
    private final List<String> mReadWriteProviders;
    private final int mCount;
    /**
     * Sorted in place at the start of each transaction; mOriginalPosition keeps each wrapper's
     * configured slot.
     */
    private LocalVarWrapper[] mLvWrappers;
    /**
     * -1 means no pass is running; otherwise it is the wrapper being stepped through by nested
     * onProcess calls.
     */
    private int mCurrentIndex = -1;
    private boolean mIsTerminated = false;

    public MultiLocalVarPlugin(PluginConfiguration cfg, Plugin<?> ... plugins)
        throws ConfigurationException
    {
        super(cfg, plugins);
        boolean hasFinished = false;
        try {
            // A non-empty LocalVarPlugins list takes precedence and the parallel lists are then
            // not read.
            String[] subIds = cfg.getTrimmedCsvValues(CFG_PLUGINS);
            if (subIds.length > 0) {
                mCount = subIds.length;
                mLvWrappers = new LocalVarWrapper[mCount];
                for (int i = 0; i < mCount; i++) {
                    // Each sub-configuration gets position i + 1, so the first wrapper is position
                    // 1.
                    PluginConfiguration lvCfg = new PluginConfiguration(cfg.getProfile(), subIds[i], getServerProject(),
                        i + 1, cfg.getPluginPos(), cfg.abortOnError());
                    mLvWrappers[i] = new LocalVarWrapper(new LocalVarPlugin(lvCfg, this), i);
                    registerResource(new ConfigurationResource(lvCfg));
                }
            } else {
                String[] providers = cfg.getTrimmedRequiredCsvValues(CFG_PROVIDERS);
                mCount = providers.length;
                String[] refVars = cfg.getTrimmedRequiredCsvValues(CFG_REF_VARS);
                if (refVars.length != mCount)
                    throw new ConfigurationException("invalid " + cfg.getParameter(CFG_REF_VARS)
                        + ": number of elements does not match " + CFG_PROVIDERS);
                String[] inputs = cfg.getTrimmedRequiredCsvValues(CFG_LOCAL_VAR_INPUTS);
                if (inputs.length != mCount)
                    throw new ConfigurationException("invalid " + cfg.getParameter(CFG_LOCAL_VAR_INPUTS)
                        + ": number of elements does not match " + CFG_REF_VARS);
                String[] outputs = cfg.getTrimmedCsvValuesWithEmptyStrings(CFG_LOCAL_VAR_OUTPUTS);
                // Outputs count as read-only when the list is absent or a single blank value, e.g.
                // "" gives {""}, and each wrapper then gets a null output.
                boolean readOnly = outputs.length == 0 || (outputs.length == 1 && outputs[0].isEmpty());
                if (readOnly)
                    outputs = new String[mCount]; // null entries
                // A partial list such as "out1," for three inputs yields two entries and fails
                // here.
                if (outputs.length != mCount)
                    throw new ConfigurationException("invalid " + cfg.getParameter(CFG_LOCAL_VAR_OUTPUTS)
                        + ": number of elements does not match " + CFG_LOCAL_VAR_INPUTS);
                for (int i = 0; i < mCount; i++)
                    // protect trailing "," for empty values
                    outputs[i] = SysTool.trim2Null(outputs[i]);
                boolean[] preserveIns = cfg.getCsvBooleanValues(CFG_PRESERVE_LOCAL_VAR_INPUTS);
                if (preserveIns.length == 0)
                    preserveIns = new boolean[mCount];
                if (preserveIns.length != mCount)
                    throw new ConfigurationException("invalid " + cfg.getParameter(CFG_PRESERVE_LOCAL_VAR_INPUTS)
                        + ": number of elements does not match " + CFG_LOCAL_VAR_INPUTS);
                boolean[] preserveOuts = cfg.getCsvBooleanValues(CFG_PRESERVE_LOCAL_VAR_OUTPUTS);
                // PreserveLocalVarOutputs is rejected entirely in read-only mode and must
                // otherwise match the count.
                if (preserveOuts.length > 0 && (readOnly || preserveOuts.length != mCount))
                    throw new ConfigurationException("invalid " + cfg.getParameter(CFG_PRESERVE_LOCAL_VAR_OUTPUTS)
                        + ": number of elements does not match " + CFG_LOCAL_VAR_OUTPUTS);
                if (preserveOuts.length == 0)
                    preserveOuts = new boolean[mCount];
                mLvWrappers = new LocalVarWrapper[mCount];
                // introduce a pseudo plugin for each LocalVarPlugin implementation
                for (int i = 0; i < mCount; i++) {
                    // Pseudo configuration id is this plugin's name plus the input name, e.g.
                    // "multi.varA".
                    PluginConfiguration lvCfg = new PluginConfiguration(cfg.getProfile(), getName() + "."
                        + inputs[i], getServerProject(), i + 1, cfg.getPluginPos(), cfg.abortOnError());
                    mLvWrappers[i] = new LocalVarWrapper(new LocalVarPlugin(lvCfg, providers[i], refVars[i], inputs[i],
                        outputs[i], preserveIns[i], preserveOuts[i], this), i);
                }
            }
            // With no child plugins, every wrapper must be read-only and preserve its input,
            // otherwise construction fails.
            if (plugins.length == 0) {
                for (LocalVarWrapper wrapper : mLvWrappers) {
                    if ((!wrapper.mPlugin.mIsReadonly) || (!wrapper.mPlugin.mPreserveLocalVarIn)) {
                        throw new ConfigurationException(
                            "empty plugin list is only enabled in read only mode with preserve input");
                    }
                }
            }
            mReadWriteProviders = new ArrayList<>(mCount);
            LocalVarProvider lastProvider = null;
            for (LocalVarWrapper wrapper : mLvWrappers) {
                LocalVarProvider provider = wrapper.mPlugin.mProvider;
                // Providers are compared by identity and read-only wrappers are skipped, so A(rw),
                // B(ro), A(rw) passes, while A(rw), B(rw), A(rw) throws because A is already
                // recorded.
                if ((provider != lastProvider) && (!wrapper.mPlugin.mIsReadonly)) {
                    String providerName = provider.getName();
                    if (mReadWriteProviders.contains(providerName))
                        throw new ConfigurationException("invalid order: \"read/write\" occurrences of provider '"
                            + providerName
                            + "' must be consecutive to avoid deadlocks. Here found: "
                            + providerName
                            + ", "
                            + lastProvider.getName()
                            + ", " + providerName);
                    mReadWriteProviders.add(providerName);
                    lastProvider = provider;
                }
            }
            hasFinished = true;
        } finally {
            // Any exception leaves hasFinished false, so partly built wrappers are terminated
            // before the exception propagates.
            if (false == hasFinished) {
                // clean up
                terminate();
            }
        }
    }

    @Override
    public MultiLocalVarPlugin copy()
        throws CheckedPluginException, InterruptedException
    {
        boolean hasFinished = false;
        MultiLocalVarPlugin cln = (MultiLocalVarPlugin) super.copy();
        try {
            // A fresh array keeps the clone from sharing wrappers whose plugins point at the
            // original as parent.
            cln.mLvWrappers = new LocalVarWrapper[mCount];
            for (int i = 0; i < mCount; i++) {
                // the new plugins keep the old configuration but use the new parent plugin
                LocalVarPlugin plugin = mLvWrappers[i].mPlugin;
                // Copies the current array order, which may already be sorted, but
                // mOriginalPosition keeps the comparator's position rules tied to the configured
                // order.
                cln.mLvWrappers[i] = new LocalVarWrapper(new LocalVarPlugin(plugin.getPluginConfig(),
                    plugin.mProvider.getName(), plugin.mRefVar, plugin.mInput, plugin.mOutput, plugin.mPreserveLocalVarIn,
                    plugin.mPreserveLocalVarOut, cln),
                mLvWrappers[i].mOriginalPosition);
            }
            // Clears a pass index that may have been copied from an original caught
            // mid-transaction.
            cln.mCurrentIndex = -1; // reset
            hasFinished = true;
        } catch (ConfigurationException e) {
            // Only the message is carried over into the checked plugin exception.
            throw new CheckedPluginException(e.getMessage());
        } finally {
            if (false == hasFinished)
                cln.terminate();
        }
        return cln;
    }

    @Override
    public Void onProcess(Transaction t)
        throws CheckedPluginException, InterruptedException
    {
        // Outer call for a transaction: compute keys, sort, and start the chain at index 0.
        if (mCurrentIndex < 0) {
            // initialise sort keys
            try {
                for (LocalVarWrapper wrapper : mLvWrappers) {
                    String key = t.getValueAsString(wrapper.mPlugin.mRefVar);
                    // Blank or whitespace-only values become a null key, which never matches
                    // another wrapper later.
                    wrapper.mKey = SysTool.trim2Null(key) == null ? null : key;
                }
                // Arrays.sort on objects is stable, so wrappers that compare equal keep their
                // relative order.
                Arrays.sort(mLvWrappers, LV_COMPARATOR);
                mCurrentIndex++;
                // Nested onProcess calls made while this runs take the else branch and advance the
                // index.
                mLvWrappers[mCurrentIndex].mPlugin.process(t);
            } finally {
                // Runs on both success and failure so the next transaction starts a fresh pass.
                mCurrentIndex = -1; // reset index
            }
        } else {
            // here: for each plugin: postprocessing has finished
            mCurrentIndex++;
            assert mCurrentIndex <= mCount;
            // With wrappers at indices 0..mCount-1, reaching mCount means all are handled and the
            // child sequence runs.
            if (mCurrentIndex == mCount)
                // recursive return: finished
                super.onProcess(t);
            else {
                LocalVarWrapper current = mLvWrappers[mCurrentIndex];
                LocalVarWrapper last = mLvWrappers[mCurrentIndex - 1];
                // Equal comparison requires two read/write wrappers of the same provider instance
                // with the same non-null key; then the current plugin is not processed.
                if ((current.mKey == null) || (LV_COMPARATOR.compare(current, last) != 0))
                    current.mPlugin.process(t);
                else {
                    if (!current.mPlugin.mIsReadonly) {
                        // This finds the first wrapper of the run that compares equal, i.e. has the
                        // same provider and key, to name it in the warning.
                        int index = mCurrentIndex - 1;
                        // Walks back from the previous wrapper to the first of the run of equal
                        // wrappers, e.g. index 4 with 2 and 3 equal yields 2, which is named as
                        // the holder.
                        while ((index > 0) && (LV_COMPARATOR.compare(mLvWrappers[index - 1], current) == 0))
                            index--;
                        LocalVarWrapper holder = mLvWrappers[index];
                        logWarn(t, "trying to access the same local variable twice"
                            + " in read/write mode in [" + current.mPlugin.mProvider.getName()
                            + "] in the same transaction (" + holder.mPlugin.mRefVar + "='" + holder.mKey
                            + "' and " + current.mPlugin.mRefVar + "='" + current.mKey
                            + "'). Only " + holder.mPlugin.mOutput + " will be stored back to the pool. "
                            + current.mPlugin.mOutput + " will be ignored");
                    }
                    // The shared value is copied into the current input name before recursing, and
                    // the recursion still runs if copying throws.
                    try {
                        // re-use same local variable
                        t.maybeSet(current.mPlugin.mInput, t.getValue(last.mPlugin.mInput));
                    } finally {
                        try {
                            // postprocess comprises exiting
                            // this method recursive
                            this.onProcess(t);
                        } finally {
                            // Cleanup runs after the rest of the chain and the child sequence
                            // return, removing only this wrapper's variables unless they are
                            // preserved.
                            if (!current.mPlugin.mPreserveLocalVarIn)
                                t.removeVariable(current.mPlugin.mInput);
                            if ((current.mPlugin.mOutput != null) && (!current.mPlugin.mPreserveLocalVarOut))
                                t.removeVariable(current.mPlugin.mOutput);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void terminate()
    {
        // Repeated calls, such as from a failed constructor and again later, do nothing after the
        // first.
        if (mIsTerminated)
            return;
        mIsTerminated = true;
        // first close this plugin
        super.terminate();
        // then all local var implementations
        if (mLvWrappers != null) {
            for (LocalVarWrapper wrapper : mLvWrappers) {
                // Entries can be null when construction failed before every wrapper was created.
                if (null != wrapper)
                    wrapper.mPlugin.terminate();
            }
        }
    }

    /**
     * @return non <code>null</code>
     */
    @Override
    public List<String> getReadWriteProviders()
    {
        // Returns the internal list itself, in configured order.
        return mReadWriteProviders;
    }

    /**
     * Pairs a local-variable plugin with its configured slot and the per-transaction sort key.
     */
    private static class LocalVarWrapper
    {
        private final LocalVarPlugin mPlugin;
        private final int mOriginalPosition;
        private String mKey; // set in onProcess

        private LocalVarWrapper(LocalVarPlugin plugin, int originalPosition)
            throws ConfigurationException
        {
            super();
            mPlugin = plugin;
            mOriginalPosition = originalPosition;
        }
    }

    /**
     * First, "read" (mIsReadOnly) access is sorted to the beginning.
     * Second, access in "read/write" is ordered by provider. <strong>Do not change the order of "read/write" plugin
     * occurrences</strong>, this could possibly cause <strong>deadlocks</strong>.
     */
    private static class LocalVarComparator
        implements Comparator<LocalVarWrapper>
    {
        @Override
        public int compare(LocalVarWrapper o1, LocalVarWrapper o2)
        {
            // Read-only wrappers sort before all read/write ones and among themselves by
            // configured position.
            if (o1.mPlugin.mIsReadonly) {
                if (o2.mPlugin.mIsReadonly)
                    return o1.mOriginalPosition - o2.mOriginalPosition;
                else
                    return -1;
            }
            if (o2.mPlugin.mIsReadonly)
                return 1;

            // Read/write wrappers of different providers keep configured order, which preserves
            // the consecutive grouping checked in the constructor.
            if (o1.mPlugin.mProvider != o2.mPlugin.mProvider)
                return o1.mOriginalPosition - o2.mOriginalPosition;
            else {
                // Within one provider, a null key sorts first, then keys by string order, so equal
                // keys end up adjacent for reuse in onProcess.
                if (o1.mKey == null)
                    return o2.mKey == null ? 0 : -1;
                else
                    return o2.mKey == null ? 1 : o1.mKey.compareTo(o2.mKey);
            }
        }
    }
}
