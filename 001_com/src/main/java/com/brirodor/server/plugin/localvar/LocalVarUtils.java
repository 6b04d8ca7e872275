/*
 * Compares the matrix properties that a CUC gives a plugin's input and output variables with each
 * other and with the properties stored on a local var provider. The package method throws
 * MatrixCompatibilityException on any mismatch; otherwise it returns the properties the provider
 * should take on, or null when nothing needs changing. Both plugins call it while holding the
 * provider's properties lock and, for an OPERATIONAL CUC, write a non-null result back.
 */
package com.brirodor.server.plugin.localvar;

import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.MatrixCompatibilityException;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.provider.localvar.LocalVarProvider;

/**
 * Helper for checking matrix variable properties of a {@link Cuc} against a local var provider.
 */
class LocalVarUtils
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // static members
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** the logger */
    private static final Logger LOG = Logger.getLogger(LocalVarUtils.class);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** constructor */
    private LocalVarUtils()
    {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // package static methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static String checkLocalVarProperties(String pPluginName, Cuc pCuc, LocalVarProvider pProvider,
                                          String pInVar, String pOutVar) throws MatrixCompatibilityException
    {
        // p1 and p2 are the CUC's properties for the input and the output variable; with no output
        // variable, p2 stays null.
        String p1 = pCuc.getMatrixProperties(pInVar);
        String p2 = (pOutVar == null) ? null : pCuc.getMatrixProperties(pOutVar);

        if (p1 == null && p2 == null)
        {
            // Neither variable is a matrix variable on this CUC, so there is nothing to check or
            // store.
            return null;
        }

        // Input and output must match each other exactly, with result 0, before either is compared
        // with the provider.
        if (p1 != null && p2 != null && pCuc.checkMatrixCompatibility(p2, p1) != 0)
        {
            throw new MatrixCompatibilityException(String.format(
                "[%s] on CUC [%s]: properties of output matrix variable [%s] "
                        + "do not match properties of input matrix variable [%s]", pPluginName, pCuc, pOutVar,
                pInVar));
        }

        // The same provider string is compared against both variables.
        String providerProps = pProvider.getLocalVarProperties();
        // The return value comes from the output check, or from the input check when the output
        // check yields nothing (for example with no output variable).
        String inProps = checkMatrixCompatibility(pPluginName, pCuc, pProvider.getName(), providerProps, pInVar, p1);
        String outProps = checkMatrixCompatibility(pPluginName, pCuc, pProvider.getName(), providerProps, pOutVar, p2);
        return (outProps != null) ? outProps : inProps;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // private static methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static String checkMatrixCompatibility(String pPluginName, Cuc pCuc, String pProviderName, String pProps1,
                                                   String pVarName, String pProps2) throws MatrixCompatibilityException
    {
        if (pProps1 == null || pProps2 == null)
        {
            // If the provider has no properties yet, the variable's own properties are returned to
            // be stored; a variable without properties yields null.
            return pProps2;
        }

        switch (pCuc.checkMatrixCompatibility(pProps1, pProps2))
        {
        case -1:
            // A result of -1 marks the variable as incompatible with the provider and aborts the
            // check.
            throw new MatrixCompatibilityException(String.format(
                "[%s] on CUC [%s]: properties of matrix variable [%s] "
                        + "do not match properties in provider [%s]", pPluginName, pCuc, pVarName, pProviderName));
        case 0:
            // A result of 0 means the stored properties already match, so nothing changes.
            return null;
        default:
            // Any other result is logged, and the variable's properties are returned so the caller
            // can store them.
            LOG.log(LogCode.SRV_1056, pPluginName, pCuc, pVarName);
            return pProps2;
        }
    }
}
