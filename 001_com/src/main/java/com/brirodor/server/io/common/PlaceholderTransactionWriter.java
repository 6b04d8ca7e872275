/*
 * Renders a template with ${name} placeholders by filling each one with the named transaction
 * value. The constructor rewrites each placeholder to %s through PlaceholderUtils, keeps the names
 * in order and builds a SimpleFormatter for the rewritten text. toString fetches each value,
 * passes it through formatValue, marks the variable consumed and formats the result. copy gives
 * the clone its own formatter and value buffer because the buffer is overwritten on every call.
 */
package com.brirodor.server.io.common;

import com.brirodor.server.core.Transaction;
import com.brirodor.shared.util.SimpleFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaceholderTransactionWriter extends AbstractTransactionStringWriter
{
    private final String mFormatString;
    /** Variable names for values inserted into the format string, one replacement per variable. */
    private final String[] mVariables;
    private final int mVariableCount;
    private final boolean mConstantFormat;

    private SimpleFormatter mFormatter;

    /** Buffer for the values to fill into the format string. */
    private Object[] mValues;

    public PlaceholderTransactionWriter(String format, String charset)
    {
        super(charset);
        List<String> varList = new ArrayList<>();
        // For example, "id=${a}, n=${b}" becomes "id=%s, n=%s" and varList becomes [a, b].
        mFormatString = PlaceholderUtils.parseForPlaceholders(format, varList, "%s");
        mFormatter = SimpleFormatter.valueOf(mFormatString);

        mVariables = varList.toArray(new String[0]);
        mVariableCount = mVariables.length;
        // Without placeholders, toString returns the rewritten text directly and never calls the
        // formatter.
        mConstantFormat = mVariableCount == 0;
        mValues = new String[mVariableCount];
    }

    @Override
    public PlaceholderTransactionWriter copy()
    {
        PlaceholderTransactionWriter copy = (PlaceholderTransactionWriter) super.copy();
        copy.mFormatter = SimpleFormatter.valueOf(mFormatString);
        copy.mValues = new String[mVariableCount];
        return copy;
    }

    @Override
    public String toString(Transaction transaction) throws IOException
    {
        // Constant templates are returned as is, and no variables are marked consumed.
        if (mConstantFormat)
            return mFormatString;
        for (int i = 0; i < mVariableCount; i++)
        {
            // A missing variable yields "" rather than null.
            mValues[i] = formatValue(transaction.getValueAsString(mVariables[i], ""));
            // Each variable is marked consumed right after its value is read, even when the value
            // was empty.
            transaction.setConsumed(mVariables[i]);
        }
        return mFormatter.format(mValues);
    }

    /**
     * Hook that subclasses may override to transform each value before insertion; the base version
     * returns it unchanged.
     */
    protected String formatValue(String value) throws IOException
    {
        return value;
    }
}
