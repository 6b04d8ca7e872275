/*
 * Splits one stored local variable string into several transaction variables by fixed character
 * widths, then joins them back into one string after the contained plug-ins have run. The
 * inherited onProcess fetches the string from the provider and calls addToTransaction, runs the
 * contained plug-ins, then calls removeFromTransaction and, in read/write mode, stores its result,
 * so the widths set up in the constructor govern both directions. The widths are the first
 * count-minus-one LocalVarSep entries, and the last variable takes the rest of the string. onEvent
 * keeps a comma-separated, per-variable list of matrix properties on the provider in step with
 * CUCs being added.
 */
package com.brirodor.server.plugin.localvar;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPoolEvent;
import com.brirodor.server.cuc.pool.MatrixCompatibilityException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

/**
 * This plugin passes the given local variables as a profile into all contained plug-ins and back.
 * e.g. LocalVarIn="a,b" LocalVarSep="4" will result in a=0.98 b=7361 on transaction if the scenario string in the
 * local variable is 0.987361
 */
public class LocalVarProfilePlugin extends LocalVarPlugin
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // static fields
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** configuration key for the lengths of the individual variables within the local variable */
    private static final String CFG_SEP = "LocalVarSep";

    /** the separator between the per-variable entries of the provider's local var properties */
    private static final char PROPS_SEP_CHAR = ',';

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // instance fields
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** the matrix input variable names */
    private final String[] mInputs;

    /** the matrix output variable names */
    private final String[] mOutputs;

    /** filling strings for every variable length */
    private final String[] mFills;

    /** separator length for every variable */
    private final int[] mSeps;

    /** number of variables to be read */
    private final int mCount;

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
    public LocalVarProfilePlugin(PluginConfiguration pConfiguration, Plugin<?>... pPlugins)
            throws ConfigurationException
    {
        super(pConfiguration, pPlugins);

        // The inherited mInput holds the raw comma list; each entry becomes one variable name and
        // is trimmed below.
        String[] ins = mInput.split(",");
        mCount = ins.length;

        // Without LocalVarOut the plugin is read only and mOutputs stays null; otherwise output
        // names pair up with input names by position.
        String[] outs = (null == mOutput) ? null : mOutput.split(",");
        if (outs != null && outs.length != mCount)
        {
            throw new ConfigurationException("Invars must have some variables " //
                    + "and they must be the same amount of variables as outvars");
        }

        String[] seps = pConfiguration.getTrimmedCsvValues(CFG_SEP);

        int l = seps.length;
        // Either one width per variable or one less is accepted: with two variables, both "4" and
        // "4,9" pass. A last width is never parsed or used, because the final variable takes the
        // remainder.
        if (mCount != l && mCount - 1 != l)
        {
            throw new ConfigurationException(CFG_SEP + " must define same number of elements as " + "LocalVarIn"
                    + " or one less. " //
                    + "Number of " + CFG_SEP + " elements: " + l + ", number of " + "LocalVarIn" + " elements: "
                    + ins.length);
        }

        // sl is the number of fixed-width variables and the length of the width and fill arrays,
        // which is why later loops test i < mSeps.length to tell a fixed field from the last one.
        int sl = mCount - 1;
        mInputs = new String[mCount];
        mOutputs = (null == mOutput) ? null : new String[mCount];
        mFills = new String[sl];
        mSeps = new int[sl];

        for (int i = 0; i < mCount; i++)
        {
            mInputs[i] = ins[i].trim();
            if (mOutputs != null)
            {
                mOutputs[i] = outs[i].trim();
            }
            if (i < sl)
            {
                try
                {
                    mSeps[i] = Integer.parseInt(seps[i]);
                }
                catch (NumberFormatException e)
                {
                    // A non-numeric width is reported as a configuration error instead of a
                    // NumberFormatException.
                    throw new ConfigurationException(CFG_SEP + " element '" + seps[i] + "' is not a number");
                }
                // A fill of spaces as wide as the field, used to pad short output values and to
                // stand in for missing ones.
                mFills[i] = SysTool.newString(' ', mSeps[i]);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // protected override methods (from LocalVarPlugin)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    protected void addToTransaction(Transaction pTransaction, String pValue)
    {
        if (pValue == null)
        {
            // With no stored value, every input variable is left unset.
            return;
        }
        int l = pValue.length();
        int b = 0;
        // The loop also stops when the value is used up, so a short string leaves later variables
        // unset: with width 4, "0.9" sets a to "0.9" and never sets b.
        for (int i = 0; i < mCount && b < l; i++)
        {
            // A fixed field ends at b plus its width, clamped to the string length, and the last
            // variable ends at the string end. With "0.987361" and width 4, a gets characters 0 to
            // 4, "0.98", and b gets 4 to 8, "7361".
            int e = (i < mSeps.length) ? b + mSeps[i] : l;
            if (e > l)
                e = l;
            pTransaction.maybeSetTrimmed(mInputs[i], pValue.substring(b, e));
            b = e;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String removeFromTransaction(Transaction pTransaction)
    {
        // res records whether any output existed; if none did, null is returned instead of a
        // string of padding.
        boolean res = false;
        StringBuilder buf = new StringBuilder();

        if (mOutputs != null)
        {
            for (int i = 0; i < mCount; i++)
            {
                final Object object = pTransaction.getValue(mOutputs[i]);
                if (object != null)
                {
                    String s = object.toString();
                    if (i < mSeps.length)
                    {
                        // Padding and then cutting to exactly the field width keeps later fields
                        // at their offsets: width 4 turns "1.5" into "1.5 " and "12345" into
                        // "1234", and with b="42" the result is "1.5 42".
                        s = (s + mFills[i]).substring(0, mSeps[i]);
                    }
                    buf.append(s);

                    if (!mPreserveLocalVarOut)
                    {
                        pTransaction.removeVariable(mOutputs[i]);
                    }
                    res = true;
                }
                else
                {
                    // A missing fixed-width output still takes its width in spaces; a missing last
                    // output adds nothing.
                    if (i < mSeps.length)
                    {
                        buf.append(mFills[i]);
                    }
                }
            }
        }
        // The inputs are removed after the outputs are read, as they may name the same variables.
        if (!mPreserveLocalVarIn)
        {
            for (String s : mInputs)
                pTransaction.removeVariable(s);
        }
        return res ? buf.toString() : null;
    }

    /**
     * Replaces the inherited check, which passes the whole comma list as one variable name, with a
     * check per variable whose results are kept as a comma-separated list in the provider's
     * properties.
     */
    @Override
    public void onEvent(CucPoolEvent pEventType, Cuc pEventCuc) throws EventException
    {
        try
        {
            switch (pEventType)
            {
                case BEFORE_ADD:
                {
                    if (pEventCuc.getStatus() == Status.OPERATIONAL || pEventCuc.getStatus() == Status.RFP)
                    {
                        // The provider is touched only when at least one input or output carries
                        // matrix properties on the CUC; otherwise the event is ignored.
                        boolean isMatrix = false;
                        for (int i = 0; i < mCount && !isMatrix; i++)
                        {
                            if (pEventCuc.getMatrixProperties(mInputs[i]) != null
                                    || mOutputs != null && pEventCuc.getMatrixProperties(mOutputs[i]) != null)
                            {
                                isMatrix = true;
                            }
                        }
                        if (isMatrix)
                        {
                            // The provider's lock is held across reading, checking and writing the
                            // properties; LocalVarPlugin synchronizes on the same lock, so updates
                            // from plugins sharing the provider do not interleave.
                            synchronized (mProvider.getLocalVarPropertiesLock())
                            {
                                String props = mProvider.getLocalVarProperties();
                                String[] rts = new String[mCount];
                                if (props != null)
                                {
                                    // Existing entries are taken by position. A count mismatch
                                    // only logs a warning, extra tokens are dropped and missing
                                    // ones stay null.
                                    String[] tokens = SysTool.getTokens(props, PROPS_SEP_CHAR);
                                    if (tokens.length != mCount)
                                    {
                                        logWarn(String.format(
                                            "[%s] has defined another number of variables (%d) than "
                                                    + "provider [%s] (%d)",
                                            getName(), mCount, mProvider.getName(), tokens.length));
                                    }
                                    for (int i = 0; i < mCount && i < tokens.length; i++)
                                    {
                                        rts[i] = SysTool.trim2Null(tokens[i]);
                                    }
                                }

                                boolean changed = false;
                                for (int i = 0; i < mCount; i++)
                                {
                                    // Each input/output pair is checked on its own. A non-null
                                    // result replaces that slot, and an incompatibility throws out
                                    // of the whole handler.
                                    String rt = LocalVarUtils.checkLocalVarProperties(getName(),
                                        pEventCuc,
                                        mProvider,
                                        mInputs[i],
                                        (mOutputs == null) ? null : mOutputs[i]);
                                    if (rt != null)
                                    {
                                        changed = true;
                                        rts[i] = rt;
                                    }
                                }

                                // An RFP CUC is only checked; only an OPERATIONAL one writes the
                                // merged list back. Empty slots become empty entries, as in "x,,z"
                                // for three variables.
                                if (changed && pEventCuc.getStatus() == Status.OPERATIONAL)
                                {
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < mCount; i++)
                                    {
                                        if (i > 0)
                                        {
                                            sb.append(PROPS_SEP_CHAR);
                                        }
                                        if (rts[i] != null)
                                        {
                                            sb.append(rts[i]);
                                        }
                                    }
                                    mProvider.setLocalVarProperties(sb.toString());
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        catch (MatrixCompatibilityException e)
        {
            // Wrapped so the pool receives the EventException that the listener method declares.
            throw new EventException(e);
        }
    }

}
