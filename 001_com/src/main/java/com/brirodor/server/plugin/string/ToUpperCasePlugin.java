/*
 * Upper-cases attribute values for each source/target pair supplied by AbstractVariableMapPlugin,
 * using the locale from the "Locale" setting or the JVM default. The constructor resolves and
 * checks the locale once. onProcess converts the value's toString form and writes it to the
 * target.
 */
package com.brirodor.server.plugin.string;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Locale;

/**
 * create upper case strings of attributes with known target name
 */
public class ToUpperCasePlugin extends AbstractVariableMapPlugin {
    private static final String CFG_LOCALE = "Locale";

    private final Locale mLocale;

    ////////////////////////////////////////////////////////////////////////////////
    // Construction
    ////////////////////////////////////////////////////////////////////////////////

    public ToUpperCasePlugin(PluginConfiguration config, String... variables) throws ConfigurationException {
        super(config, variables);

        String s = config.getTrimmedValue(CFG_LOCALE);
        if (s == null) {
            mLocale = Locale.getDefault();
        } else {
            mLocale = SysTool.getLocale(s);
        }

        // A null from SysTool.getLocale is an error only when a locale was configured; an absent
        // setting already fell back to the default locale.
        if (s != null && mLocale == null) {
            throw new ConfigurationException("invalid " + config.getParameter(CFG_LOCALE) +
                                             ": Locale '" + s + "' is not available");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // AbstractVariableMapPlugin
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onProcess(Transaction transaction, String source, String target) {

        Object value = transaction.getValue(source);
        // Missing values are skipped, so the target is neither created nor overwritten.
        if (value == null) {
            return;
        }

        // When source and target share a name the variable is removed and then set again with the
        // new text; otherwise the source stays and is only marked consumed.
        if (target.equals(source)) {
            transaction.removeVariable(source);
        } else {
            transaction.setConsumed(source);
        }

        transaction.set(target, value.toString().toUpperCase(mLocale));
    }
}
