/*
 * Rewrites variable text with a configured regular expression, replacing every match with a
 * configured replacement string. The pattern is compiled once in the constructor. onProcess
 * handles one pair of source and target variable names as supplied through
 * AbstractVariableMapPlugin.
 */
package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Substitutes value by regular expression.
 */
public class SubstitutePlugin extends AbstractVariableMapPlugin
{
    private static final String CFG_REGEX       = "Regex";
    private static final String CFG_REPLACEMENT = "Replacement";

    private final String        mReplacement;
    private final Pattern       mRegexPattern;


    /**
     * Create.
     * 
     * @param pConfiguration
     *        Configuration
     * @param pInline
     *        Optional inline parameters: [&lt;OrgVar&gt;, &lt;NewVar&gt;...]
     * @throws ConfigurationException
     */
    public SubstitutePlugin(final PluginConfiguration pConfiguration, final String... pInline)
        throws ConfigurationException
    {
        super(pConfiguration, pInline);

        try
        {
            // Compiling here makes a syntax error fail at configuration time rather than on each
            // transaction.
            mRegexPattern = Pattern.compile(pConfiguration.getRequiredValue(CFG_REGEX));
        }
        catch (final PatternSyntaxException exc)
        {
            throw new ConfigurationException("value of paramter " + CFG_REGEX + " is invalid: " + exc.getMessage());
        }
        mReplacement = pConfiguration.getUnescapeUnicodeValue(CFG_REPLACEMENT, "");
    }

    @Override
    public void onProcess(final Transaction pTrans, final String pOldVariable, final String pNewVariable)
    {
        final Object orgObject = pTrans.getValue(pOldVariable);

        if (orgObject != null)
        {
            // When source and target are the same variable, it is rewritten in place and not
            // marked consumed.
            if (!pOldVariable.equals(pNewVariable))
            {
                pTrans.setConsumed(pOldVariable);
            }
            // replaceAll treats $n in the replacement as a group reference: regex (\d+)-(\d+) with
            // replacement $2-$1 turns "12-34" into "34-12". The default empty replacement deletes
            // every match.
            pTrans.set(pNewVariable, mRegexPattern.matcher(orgObject.toString()).replaceAll(mReplacement));
        }
    }
}
