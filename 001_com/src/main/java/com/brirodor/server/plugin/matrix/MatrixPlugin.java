/*
 * Turns a matrix text held in one transaction variable into a single CUC result in another. The
 * constructor reads the required settings, picks a parser by format and builds the helper plugins.
 * For each data row after the header, onProcess fills a fresh transaction and runs it through the
 * helpers in a fixed order. The output matrix of each row is fed in as the input matrix of the
 * next row, so the last row's output is what gets stored. copy gives each instance its own parser
 * and helpers, and terminate releases them.
 */
package com.brirodor.server.plugin.matrix;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.cuc.CatConvertPlugin;
import com.brirodor.server.plugin.cuc.CucPlugin;
import com.brirodor.server.plugin.string.TrimPlugin;
import com.brirodor.server.plugin.variables.DropAllEmptyPlugin;
import com.brirodor.server.plugin.variables.FilterPlugin;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.List;

public class MatrixPlugin extends AbstractVariableMapPlugin
{
    private static final String     CFG_FORMAT              = "Format";
    private static final String     CFG_CUC_NAME            = "CucName";
    private static final String     CFG_INPUT_MATRIX        = "InputMatrix";
    private static final String     CFG_OUTPUT_MATRIX       = "OutputMatrix";
    private static final String     CFG_TRIM                = "Trim";
    private MatrixFormat            mFormat;
    private final String            mProjectName;
    private final String            mInputMatrix;
    private final String            mOutputMatrix;
    private final boolean           mTrim;
    private MatrixParser            mMatrixParser;
    private DropAllEmptyPlugin      mDropAllEmptyPlugin;
    private TrimPlugin              mTrimPlugin;
    private CatConvertPlugin        mCatConvertPlugin;
    private CucPlugin               mCucPlugin;
    private FilterPlugin            mFilterPlugin;

    public MatrixPlugin(PluginConfiguration cfg, String... params) throws ConfigurationException
    {
        super(cfg, params);

        // configure plugin properties
        mProjectName = cfg.getTrimmedRequiredValue(CFG_CUC_NAME);
        mInputMatrix = cfg.getTrimmedRequiredValue(CFG_INPUT_MATRIX);
        mOutputMatrix = cfg.getTrimmedRequiredValue(CFG_OUTPUT_MATRIX);
        String format = cfg.getTrimmedRequiredValue(CFG_FORMAT);
        // An unknown format name cannot leave mFormat null: valueOf throws, and that becomes a
        // ConfigurationException naming the Format parameter.
        try
        {
            // conversion to upper case enables accept any case for enumeration values.
            mFormat = MatrixFormat.valueOf(format.toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            throw new ConfigurationException("invalid " + cfg.getParameter(CFG_FORMAT));
        }
        // The parser depends on the validated format, so it must be built after the try block.
        // copy later duplicates it rather than building it again.
        mMatrixParser = MatrixParserFactory.getMatrixParser(mFormat, 0, cfg);
        // Trim is optional and defaults to false, so TrimPlugin only runs when it is switched on.
        mTrim = cfg.getValue(CFG_TRIM, false);

        // instantiate used plugins
        mDropAllEmptyPlugin = new DropAllEmptyPlugin(cfg);
        mTrimPlugin = new TrimPlugin(cfg);
        // Every helper reads this plugin's configuration. CatConvertPlugin also receives the
        // Name2Id parameter.
        mCatConvertPlugin = new CatConvertPlugin(cfg, "Name2Id");
        mCucPlugin = new CucPlugin(cfg);
        mFilterPlugin = new FilterPlugin(cfg);
    }

    @Override
    protected void onProcess(Transaction t, String orgVariable, String destVariable)
            throws CheckedPluginException, InterruptedException
    {
        Object value = t.getValue(orgVariable);
        if (value != null)
        {
            // The source variable is marked consumed before parsing, so it stays consumed even
            // when parsing fails below.
            t.setConsumed(orgVariable);
            List<List<String>> matrix = null;

            try
            {
                // Warnings are logged only after a parse succeeds. A MatrixParserException skips
                // them.
                matrix = mMatrixParser.parse(value.toString());

                // report any warnings
                List<String> a_Warnings = mMatrixParser.getWarnings();
                int i = 0, len = a_Warnings.size();
                for (; i < len; i++)
                {
                    String a_Message = a_Warnings.get(i);
                    logWarn(a_Message);
                }
            }
            catch (MatrixParserException e)
            {
                // A parse failure goes to handleError, and the return leaves destVariable unset.
                handleError(t, "could not parse matrix string for OrgVariable [" + orgVariable + "] because of: "
                        + e.getMessage());
                return;
            }

            if (isDebugEnabled())
            {
                logDebug(matrix != null ? matrix.toString() : "");
            }

            String cucMatrix = "";
            // With fewer than two rows (no rows, or a header only), the loop is skipped. cucMatrix
            // then stays empty and no destination value is written.
            int records = (matrix == null) ? 0 : matrix.size();
            if (records > 1)
            {
                // Processing starts at second entry, as first entry is header row, required for setting the input values.
                List<String> header = matrix.get(0);
                boolean headerTested = false;
                int recno = 0;
                // noneh is the header offset, so the loop runs records - 1 times. For example,
                // with 4 parsed rows, recno goes 0..2 and reads rows 1..3.
                int noneh = 1;
                while (recno < records - noneh)
                {
                    Transaction tc = new Transaction(mProjectName);

                    try
                    {
                        // The first data row gets an empty input matrix. Each later row gets the
                        // output matrix produced by the row before it.
                        tc.set(mInputMatrix, cucMatrix);
                        // Cells beyond the header width are dropped, and a short row leaves the
                        // later header variables unset. For example, with 3 header names, a 5-cell
                        // row sets 3 variables and a 2-cell row sets 2.
                        int fields = Math.min(matrix.get(recno + noneh).size(), header.size());
                        for (int i = 0; i < fields; i++)
                        {
                            tc.set(header.get(i), matrix.get(recno + noneh).get(i));
                        }

                        mDropAllEmptyPlugin.onProcess(tc);

                        if (mTrim)
                        {
                            mTrimPlugin.onProcess(tc);
                        }
                        mCatConvertPlugin.onProcess(tc);
                        mCucPlugin.onProcess(tc);
                        // FilterPlugin runs only for the first data row, because headerTested
                        // stays true afterwards.
                        if (!headerTested)
                        {
                            mFilterPlugin.onProcess(tc);
                            headerTested = true;
                        }

                        if (isDebugEnabled())
                        {
                            logDebug(tc.toString());
                        }
                    }
                    finally
                    {
                        // tc is always terminated, even if a helper throws. Its error message, if
                        // any, is passed to the outer transaction in row order.
                        tc.terminate();
                        String errormsg = tc.getErrorMsg();
                        if (errormsg != null)
                        {
                            t.setErrorMsg(errormsg);
                        }
                    }

                    // This line is reached only when no exception escaped the row. The previous
                    // cucMatrix is passed as the fallback argument.
                    cucMatrix = tc.getValueAsString(mOutputMatrix, cucMatrix);
                    recno++;
                }
            }

            // The destination is set only when trim2Null returns a non-null value.
            cucMatrix = SysTool.trim2Null(cucMatrix);
            if (cucMatrix != null)
            {
                t.set(destVariable, cucMatrix);
            }
        }
    }

    @Override
    public MatrixPlugin copy() throws CheckedPluginException, InterruptedException
    {
        MatrixPlugin b_Copy = (MatrixPlugin) super.copy();
        // The copy's helper references are cleared first. That way, if copying fails, terminate on
        // the copy only reaches helpers that were copied for it.
        b_Copy.mDropAllEmptyPlugin = null;
        b_Copy.mTrimPlugin = null;
        b_Copy.mCatConvertPlugin = null;
        b_Copy.mCucPlugin = null;
        b_Copy.mFilterPlugin = null;

        // copy the parser and the helper plugins; terminate the copy if any of them fails
        boolean b_OK = false;
        try
        {
            b_Copy.mMatrixParser = this.mMatrixParser.copy();
            b_Copy.mDropAllEmptyPlugin = (DropAllEmptyPlugin) this.mDropAllEmptyPlugin.copy();
            b_Copy.mTrimPlugin = (TrimPlugin) this.mTrimPlugin.copy();
            b_Copy.mCatConvertPlugin = (CatConvertPlugin) this.mCatConvertPlugin.copy();
            b_Copy.mCucPlugin = (CucPlugin) this.mCucPlugin.copy();
            b_Copy.mFilterPlugin = (FilterPlugin) this.mFilterPlugin.copy();

            b_OK = true;
        }
        finally
        {
            // When any copy step throws, the partly built copy is terminated and the exception
            // propagates to the caller.
            if (!b_OK)
            {
                b_Copy.terminate();
            }
        }

        return b_Copy;
    }

    @Override
    public void terminate()
    {
        super.terminate();

        // Each helper is checked for null because a copy that failed partway may hold only some of
        // them.
        if (mDropAllEmptyPlugin != null)
        {
            mDropAllEmptyPlugin.terminate();
        }
        if (mTrimPlugin != null)
        {
            mTrimPlugin.terminate();
        }
        if (mCatConvertPlugin != null)
        {
            mCatConvertPlugin.terminate();
        }
        if (mCucPlugin != null)
        {
            mCucPlugin.terminate();
        }
        if (mFilterPlugin != null)
        {
            mFilterPlugin.terminate();
        }
    }
}
