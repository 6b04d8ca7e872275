/*
 * Cuts the text of one source variable into pieces described by a mask, stores each piece in its
 * own target variable and marks the source as consumed. The constructor takes the source and
 * target names either from inline arguments or from configuration. It parses the mask into
 * FromElement descriptors via PluginUtils.getFroms and requires one descriptor per target, none of
 * them with length 0. onProcess hands the source text and those descriptors to PluginUtils.split
 * and maps result i to target i.
 */
package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.core.PluginUtils;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Arrays;

/**
 * Splits the value of one variable into multiple and deletes this var.
 */
public class SplitPlugin extends AbstractPlugin<Void>
{
    private static final String     CFG_NEW_VARIABLES = "NewVariables";
    private static final String     CFG_ORG_VARIABLE  = "OrgVariable";
    private static final String     CFG_MASK          = "Mask";

    private final String            mOrgVariable;
    private final String[]          mNewVariables;
    private final PluginUtils.FromElement[] mFroms;
    private final int               mFromValueCount;


    /**
     * Create.
     * 
     * @param pConfiguration
     *        Configuration
     * @param pInline
     *        Optionaler Parameter, entweder gar nicht oder (<tt>OrgVariable</tt>,[<tt>NewVariables</tt>]...)
     * @throws ConfigurationException
     */
    public SplitPlugin(final PluginConfiguration pConfiguration, final String... pInline)
        throws ConfigurationException
    {
        super(pConfiguration);

        // Inline arguments are either none at all or a source followed by at least one target; a
        // source alone, such as ("orig"), is rejected.
        if (pInline.length == 1)
        {
            throw new ConfigurationException("missing inline " + CFG_NEW_VARIABLES);
        }
        mOrgVariable = pInline.length == 0 ? pConfiguration.getTrimmedRequiredValue(CFG_ORG_VARIABLE) : pInline[0];
        mNewVariables =
            pInline.length == 0 ? pConfiguration.getTrimmedRequiredCsvValues(CFG_NEW_VARIABLES)
                : Arrays.copyOfRange(pInline, 1, pInline.length);
        try
        {
            mFroms = PluginUtils.getFroms(pConfiguration.getTrimmedRequiredValue(CFG_MASK));
        }
        catch (final IllegalArgumentException exc)
        {
            throw new ConfigurationException("invalid " + pConfiguration.getParameter(CFG_MASK) + ": "
                + exc.getMessage());
        }
        mFromValueCount = mFroms.length;
        // The mask must define exactly as many pieces as there are target names, because onProcess
        // indexes both arrays with the same counter.
        if (mFromValueCount != mNewVariables.length)
        {
            throw new ConfigurationException("Mismatch in amount of [" + CFG_NEW_VARIABLES + "] and placeholders in ["
                + CFG_MASK + "]");
        }
        for (final PluginUtils.FromElement from : mFroms)
        {
            if (from.getLength() == 0)
            {
                throw new ConfigurationException("Length of 0 is not allowed in [" + CFG_MASK + "]");
            }
        }
    }

    @Override
    public Void onProcess(final Transaction pTrans)
    {
        // Org-Variable holen
        final Object orgObject = pTrans.getValue(mOrgVariable);

        // An absent source leaves every target untouched, and the source is only marked consumed
        // when it exists.
        if (orgObject != null)
        {
            final String orgValue = orgObject.toString();
            pTrans.setConsumed(mOrgVariable);

            final String[] toValues = PluginUtils.split(orgValue, mFroms);

            for (int i = 0; i < mFromValueCount; i++)
            {
                // A null or empty piece removes the target, so no earlier value survives under
                // that name. A warning is logged when the descriptor expected characters.
                if ((toValues[i] == null) || ("".equals(toValues[i])))
                {
                    pTrans.removeVariable(mNewVariables[i]);
                    if (mFroms[i].getLength() > 0)
                    {
                        logWarn("[" + mNewVariables[i] + "] removed, because value [" + orgValue + "] of ["
                            + mOrgVariable + "] is too short");
                    }
                    continue;
                }
                pTrans.set(mNewVariables[i], toValues[i]);
                // A piece shorter than its descriptor length is still stored, but the shortfall is
                // logged.
                if (toValues[i].length() != mFroms[i].getLength())
                {
                    logWarn("[" + mNewVariables[i] + "] value [" + toValues[i] + "] too short, because value [" + orgValue
                        + "] of [" + mOrgVariable + "] is too short");
                }
            }
        }

        return null;
    }
}
