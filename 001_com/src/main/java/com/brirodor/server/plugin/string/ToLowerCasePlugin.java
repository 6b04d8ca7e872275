/*
 * Lower-cases the text of a source variable into a target variable, using a configured or default
 * locale. The constructor resolves the locale and rejects unknown names. onProcess handles one
 * source/target pair supplied through AbstractVariableMapPlugin.
 */
package com.brirodor.server.plugin.string;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Locale;

/**
 * Converts String to lower case.
 */
public class ToLowerCasePlugin extends AbstractVariableMapPlugin
{
    private static final String CFG_LOCALE = "Locale";

    private final Locale mLocale;


    /**
     * Create.
     * 
     * @param pConfiguration
     *            Configuration
     * @param pInline
     *            Optional inline parameters: [&lt;OrgVar&gt;, &lt;NewVar&gt;...]
     * @throws ConfigurationException
     *             config error
     */
    public ToLowerCasePlugin(final PluginConfiguration pConfiguration, final String... pInline)
            throws ConfigurationException
    {
        super(pConfiguration, pInline);

        final String localeStr = pConfiguration.getTrimmedValue(CFG_LOCALE);
        // The locale matters for letters such as I, which the Turkish locale lowers to a dotless ı
        // rather than to i.
        mLocale = localeStr == null ? Locale.getDefault() : SysTool.getLocale(localeStr);
        if (!(localeStr == null || mLocale != null))
        {
            throw new ConfigurationException("invalid " + pConfiguration.getParameter(CFG_LOCALE) + ": Locale '"
                    + localeStr + "' is not available");
        }

    }

    @Override
    protected void onProcess(final Transaction pTrans, final String pOrgVariable, final String pNewVariable)
    {
        final Object orgObject = pTrans.getValue(pOrgVariable);
        // An absent source is skipped, so the target keeps any earlier value.
        if (orgObject != null)
        {
            // For an in-place conversion, the old entry is removed before the new value is set; a
            // distinct source is only marked consumed.
            if (pNewVariable.equals(pOrgVariable))
            {
                pTrans.removeVariable(pOrgVariable);
            }
            else
            {
                pTrans.setConsumed(pOrgVariable);
            }
            pTrans.set(pNewVariable, orgObject.toString().toLowerCase(mLocale));
        }
    }
}
