/*
 * Assigns fixed values to transaction variables, overwriting whatever they held before. The
 * constructors produce parallel arrays of names and values of equal length. Each value is passed
 * through SysTool.unescapeUnicode once at construction, so onProcess only copies strings. The
 * inline constructors handle one variable, and the configuration constructor reads a
 * comma-separated Variables list and an optional Values list.
 */
package com.brirodor.server.plugin.string;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Setzt bestimmte Variablen auf einen bestimmten Wert.
 */
public class SetPlugin extends AbstractPlugin<Void>
{
    private static final String CFG_VARIABLES = "Variables";
    private static final String CFG_VALUES    = "Values";

    private final String[]      mVariables;
    private final String[]      mValues;
    private final int           mVariableCount;


    /**
     * Create.
     * 
     * @param pConfiguration
     *        Configuration
     * @param pVariable
     *        Inline parameter; Variable
     * @param pValue
     *        Inline parameter; Value
     * @throws ConfigurationException
     */
    public SetPlugin(final PluginConfiguration pConfiguration, final String pVariable, final Double pValue)
        throws ConfigurationException
    {
        // Integral doubles lose their fraction: 7.0 is passed on as "7", while 0.25 is passed on
        // as "0.25".
        this(pConfiguration, pVariable, ((pValue.intValue() == pValue.doubleValue()) ? String.valueOf(pValue.intValue())
            : String.valueOf(pValue.doubleValue())));
    }

    /**
     * Create.
     * 
     * @param pConfiguration
     *        Configuration
     * @param pVariable
     *        Inline parameter; Variable
     * @param pValue
     *        Inline parameter; Value
     * @throws ConfigurationException
     */
    public SetPlugin(final PluginConfiguration pConfiguration, final String pVariable, final String pValue)
        throws ConfigurationException
    {
        super(pConfiguration);

        mVariables = new String[] { pVariable };

        String value = pValue;
        // Only a value of at least two characters that both starts and ends with a double quote
        // loses those quotes; the inner text is then unescaped.
        if ((value.length() > 1) && value.startsWith("\"") && value.endsWith("\""))
        {
            value = value.substring(1, value.length() - 1);
        }
        try
        {
            mValues = new String[] { SysTool.unescapeUnicode(value) };
        }
        catch (final IllegalArgumentException exc)
        {
            // An unescaping failure surfaces at setup as a ConfigurationException that carries the
            // offending value.
            throw new ConfigurationException("invalid value '" + value + "': " + exc.getMessage());
        }
        mVariableCount = 1;
    }

    /**
     * Create.
     * 
     * @param pConfiguration
     *        Configuration
     * @throws ConfigurationException
     */
    public SetPlugin(final PluginConfiguration pConfiguration) throws ConfigurationException
    {
        super(pConfiguration);

        mVariables = pConfiguration.getTrimmedRequiredCsvValues(CFG_VARIABLES);
        mVariableCount = mVariables.length;

        // Values
        final String[] rawValues = pConfiguration.getTrimmedCsvValuesWithEmptyStrings(CFG_VALUES);
        // Values counts as missing when the parameter has no trimmed value at all; every variable
        // is then set to the empty string, and the length check is skipped.
        final boolean valuesMissing = (pConfiguration.getTrimmedValue(CFG_VALUES) == null);
        // When Values is present, a count mismatch such as Variables "a,b" with Values "1" is
        // rejected before any unescaping.
        if (!valuesMissing && (rawValues.length != mVariableCount))
        {
            throw new ConfigurationException("Variables and Values must have the same length");
        }
        mValues = new String[mVariableCount];
        try
        {
            for (int i = 0; i < mVariableCount; i++)
            {
                mValues[i] = valuesMissing ? "" : SysTool.unescapeUnicode(rawValues[i]);
            }
        }
        catch (final IllegalArgumentException exc)
        {
            throw new ConfigurationException("invalid  " + pConfiguration.getParameter(CFG_VALUES) + ": "
                + exc.getMessage());
        }
    }

    @Override
    public Void onProcess(final Transaction pTrans)
    {
        for (int i = 0; i < mVariableCount; i++)
        {
            // Unlike the default-setting plugin, this sets each variable regardless of its current
            // value.
            pTrans.set(mVariables[i], mValues[i]);
        }

        return null;
    }
}
