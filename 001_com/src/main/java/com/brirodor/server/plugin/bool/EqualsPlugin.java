/*
 * Compares two parameters, resolved against the transaction, for equality. Nulls match only each
 * other and two strings compare exactly. A number on either side forces a numeric comparison, and
 * anything else compares by toString().
 */
package com.brirodor.server.plugin.bool;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

public class EqualsPlugin extends AbstractPlugin<Boolean> {

    private final Parameter mParam1;
    private final Parameter mParam2;

    public EqualsPlugin(PluginConfiguration cfg, Object param1, Object param2) throws ConfigurationException {
        super(cfg);
        mParam1 = new Parameter(param1);
        mParam2 = new Parameter(param2);
    }

    @Override
    public Boolean onProcess(Transaction trx) {
        Object v1 = mParam1.getValue(trx);
        Object v2 = mParam2.getValue(trx);

        if (v1 == null && v2 == null) {
            return true;
        }
        if (v1 == null || v2 == null) {
            return false;
        }

        if (v1 instanceof String && v2 instanceof String) {
            return v1.equals(v2);
        }

        // Only one side needs to be a Number; the other is parsed, so 10 and "10.0" both become
        // 10.0 and match. Two strings "10" and "10.0" were already compared as text above and
        // differ.
        if (v1 instanceof Number || v2 instanceof Number) {
            try {
                double nv1 = v1 instanceof Number ? ((Number) v1).doubleValue() : Double.parseDouble(v1.toString());
                double nv2 = v2 instanceof Number ? ((Number) v2).doubleValue() : Double.parseDouble(v2.toString());
                return nv1 == nv2;
            } catch (NumberFormatException exc) {
                // A non-numeric side, such as "abc" against 5, ends here as false. The warning
                // shows a literal parameter as its value and any other as its name plus its
                // resolved value.
                if (isWarnEnabled()) {
                    logWarn("could not compare not numerical data with numerical data: " + (mParam1.isLiteral() ? v1 : (mParam1 + " (" + v1 + ")")) + ", " + (mParam2.isLiteral() ? v2 : (mParam2 + " (" + v2 + ")")) );
                }
                return false;
            }
        }

        return v1.toString().equals(v2.toString());
    }
}
