package com.brirodor.server.plugin.rule;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.rule.Rule;
import com.brirodor.server.rule.RuleSet;
import com.brirodor.server.rule.actions.Action;
import com.brirodor.server.rule.conditions.Condition;
import com.brirodor.server.rule.conditions.ConditionException;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.List;

/**
 * Checks all active Rules of a RuleSet. The variables of the rule that
 * evaluates to true are added to the transaction. The transaction variable
 * which stores information about the rule is updated with the respective
 * information
 * <p>
 * If more than one rule is matching at a given time, the first match found
 * defines which variables are set.
 *
 */
public class RulePlugin extends AbstractPlugin<Void> {

    private final String mRuleSetName;
    private final String mRuleInfoVariable;

    /**
     * Reused on every match to build the rule info string. It is not final because copy() gives
     * each copy its own builder, so copies never write into a shared StringBuilder.
     */
    private StringBuilder mSb;

    private static final String CFG_RULESET_NAME = "RuleSet";
    private static final String CFG_RULE_INFO_VARIABLE = "RuleInfoVariable";

    /**
     * @param configuration:
     *            <table>
     *            <tr>
     *            <td>{@code RuleSet}</td>
     *            <td>The exact RuleSet name.</td>
     *            </tr>
     *            <tr>
     *            <td>{@code RuleInfoVariable}</td>
     *            <td>The name of the transaction variable, which is used to
     *            store the Rule information.</td>
     *            </tr>
     *            </table>
     * @throws ConfigurationException
     *             if {@code RuleSet} is not defined.
     */
    public RulePlugin(final PluginConfiguration configuration) throws ConfigurationException {
        super(configuration);
        // Not trimmed; the rule set is looked up by the name exactly as configured.
        mRuleSetName = configuration.getRequiredValue(CFG_RULESET_NAME);
        // Optional: when unset, a matching rule still applies its actions but no rule info is
        // written.
        mRuleInfoVariable = configuration.getTrimmedValue(CFG_RULE_INFO_VARIABLE);
        mSb = new StringBuilder();
    }

    @Override
    public Void onProcess(final Transaction transaction) throws CheckedPluginException, InterruptedException {
        // try to find an active Rule is the RuleSet
        try {
            RuleSet ruleSet = transaction.getRuleSet(mRuleSetName);
            // Rules are checked in list order. Inactive rules are skipped before their conditions
            // run, so their variables are not marked consumed.
            for (Rule rule : ruleSet.getRules()) {
                if (rule.getIsActive() && evaluateConditions(rule, transaction, ruleSet.getId())) {
                    // set variables
                    for (Action action : rule.getActions()) {
                        transaction.set(action.getVarName(), action.getValue());
                    }
                    // store Rule info
                    if (mRuleInfoVariable != null) {
                        // Clears the text left from the previous match before reuse.
                        mSb.setLength(0);
                        // For example: <Rule id="7" version="2" ruleSetId="3" ruleSetVersion="5"
                        // tenantId="1"/>
                        mSb.append("<Rule id=\"").append(rule.getId()).append("\" version=\"") //$NON-NLS-1$ //$NON-NLS-2$
                                .append(rule.getVersion()).append("\" ruleSetId=\"").append(ruleSet.getId()) //$NON-NLS-1$
                                .append("\" ruleSetVersion=\"").append(ruleSet.getVersion()) //$NON-NLS-1$
                                .append("\" tenantId=\"").append(ruleSet.getTenantId()).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
                        transaction.set(mRuleInfoVariable, mSb.toString());
                    }
                    // Only the first matching rule applies; later rules are not evaluated.
                    break;
                }
            }
        } catch (Transaction.MissingRuleSetException e) {
            // A missing rule set is reported through handleError, and no variables are set.
            handleError(transaction, e.getMessage());
        }
        return null;
    }

    @Override
    public RulePlugin copy() throws CheckedPluginException, InterruptedException {
        RulePlugin copy = (RulePlugin) super.copy();
        // Replaces the builder the copy would otherwise share with this instance.
        copy.mSb = new StringBuilder();
        return copy;
    }

    /**
     * Checks all Conditions of the Rule and returns true if all Conditions
     * evaluate to true.
     *
     * @param rule
     *            The Rule whose Conditions will be evaluated.
     * @param transaction
     *            The Transaction containing the variable to be checked in the
     *            Conditions.
     * @param ruleSetId
     *            The ID of the RuleSet the Rule belongs to, used in error
     *            messages.
     * @return true if all Conditions evaluate to true.
     * @throws CheckedPluginException
     *             if handling a condition evaluation error fails.
     */
    private boolean evaluateConditions(final Rule rule, final Transaction transaction, final int ruleSetId)
            throws CheckedPluginException {
        List<Condition<?>> conditions = rule.getConditions();
        int size = conditions.size();
        // Conditions are AND-ed and stop at the first false one, so variables of the remaining
        // conditions are not marked consumed.
        for (int i = 0; i < size; i++) {
            Condition c = conditions.get(i);
            Object value = transaction.getValue(c.getVarName());
            // Consumed before evaluation, even when the value is null or the condition then fails
            // or throws.
            transaction.setConsumed(c.getVarName());
            try {
                if (!c.evaluate(value)) {
                    return false;
                }
            } catch (ConditionException e) {
                handleError(transaction, "[RuleSetId:" + ruleSetId //$NON-NLS-1$
                        + ", RuleId: " + rule.getId() //$NON-NLS-1$
                        + ", ConditionId:" + c.getId() + "] error during condition evaluation: " //$NON-NLS-1$ //$NON-NLS-2$
                        + e.getMessage());
                // A condition error counts as no match. The rule is skipped, and onProcess goes on
                // to the next rule.
                return false;
            }
        }
        return true;
    }
}
