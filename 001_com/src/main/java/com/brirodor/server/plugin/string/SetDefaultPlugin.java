/*
 * Fills transaction variables with configured default values, but only where a variable is absent
 * or its text is empty, and leaves existing content untouched. All three constructors end with
 * parallel arrays of names and values of equal length. The inline constructors build
 * single-element arrays, and the configuration constructor reads comma-separated lists. onProcess
 * walks both arrays by index, so value i belongs to name i.
 */
package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Setzt bestimmte Variablen auf einen bestimmten Wert. Überschreibt keine bestehenden Variablen.
 */
public class SetDefaultPlugin extends AbstractPlugin<Void>
{
    private static final String CFG_VARIABLES = "Variables";
    private static final String CFG_VALUES    = "Values";

    private final String[] mVariables;
    private final String[] mValues;
    private final int      mVariableCount;


    /**
     * Create.
     * 
     * @param pConfiguration
     *        Configuration
     * @param pVariable
     *        Inline parameter; Variable
     * @param pValue
     *        Inline parameter; Value
     */
    public SetDefaultPlugin(final PluginConfiguration pConfiguration, final String pVariable, final Double pValue)
    {
        // Whole-number doubles are written without a fraction, so 3.0 becomes "3" while 2.5 stays
        // "2.5". A value outside the int range fails the comparison, because intValue saturates,
        // and so keeps its double form.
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
     */
    public SetDefaultPlugin(final PluginConfiguration pConfiguration, final String pVariable, final String pValue)
    {
        super(pConfiguration);

        mVariables = new String[] { pVariable };

        String value = pValue;
        // Strips one pair of surrounding double quotes, so "\"a b\"" yields a b; the length check
        // leaves a lone quote character as it is.
        if ((value.length() > 1) && value.startsWith("\"") && value.endsWith("\""))
        {
            value = value.substring(1, value.length() - 1);
        }
        mValues = new String[] { value };
        mVariableCount = mVariables.length;
    }

    /**
     * Create.
     * 
     * @param pConfiguration
     *        Configuration
     * @throws ConfigurationException
     */
    public SetDefaultPlugin(final PluginConfiguration pConfiguration) throws ConfigurationException
    {
        super(pConfiguration);

        mVariables = pConfiguration.getTrimmedRequiredCsvValues(CFG_VARIABLES);
        mVariableCount = mVariables.length;

        // Values
        final String[] values = pConfiguration.getTrimmedCsvValuesWithEmptyStrings(CFG_VALUES);
        // An absent or blank Values list gives every variable the empty string as its default, so
        // Values may be omitted entirely; a non-blank list must match Variables in length.
        if ((values.length == 0) || ((values.length == 1) && values[0].isEmpty()))
        {
            mValues = new String[mVariableCount];
            for (int i = 0; i < mValues.length; i++)
            {
                mValues[i] = "";
            }
        }
        else
        {
            mValues = values;

            if (mValues.length != mVariableCount)
            {
                throw new ConfigurationException("Variables and Values must have the same length");
            }
        }
    }

    @Override
    public Void onProcess(final Transaction pTrans)
    {
        for (int i = 0; i < mVariableCount; i++)
        {
            final String variable = mVariables[i];
            final Object value = pTrans.getValue(variable);

            // A present value that prints as the empty string counts as missing and is replaced;
            // values such as "0" or " " are kept.
            if ((value == null) || value.toString().isEmpty())
            {
                pTrans.set(variable, mValues[i]);
            }
        }

        return null;
    }
}
