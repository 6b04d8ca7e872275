/*
 * Splits a delimited list held in an incoming transaction into tokens and runs an embedded
 * MacroPlugin once per token. Each run uses a single reused empty transaction copy, which carries
 * the token, an optional target-project value and selected input variables under their target
 * names. The constructor parses the configuration, builds the macro plugin and, when the target
 * project resolves to a literal, registers for project pool events so that onEvent can reject pool
 * updates that drop that project. copy gives each instance its own macro plugin and value buffer,
 * and terminate unregisters only from the model instance.
 */
package com.brirodor.server.plugin.macro;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.project.BadProjectException;
import com.brirodor.server.project.ServerProject;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.project.ServerProjectPoolEvent;
import com.brirodor.server.project.ServerProjectPoolEventListener;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Forwards the transaction to a target server project once for every entry
 * of the list held in the variable defined by the 'ListVariable'
 * configuration parameter.
 */
public class ForwardPlugin extends AbstractPlugin<Void> implements ServerProjectPoolEventListener {

    private static final String CFG_LIST_VARIABLE = "ListVariable";

    private static final String CFG_TARGET_PROJECT = "TargetProject";

    private static final String CFG_TARGET_VARIABLE = "TargetVariable";

    private static final String CFG_VARIABLES = "Variables";

    private static final String CFG_TARGET_VARIABLES = "TargetVariables";

    private static final String CFG_SEP_CHAR = "SepChar";

    private static final char DEF_SEP_CHAR = ',';

    private final String mTargetProject;
    private final String mTargetProjectVariable;

    private final String mListVariable;
    private final String mTargetVariable;

    private final String[] mVariables;
    private final String[] mTargetVariables;

    private final char mSepChar;

    private final int mVariableCount;

    private MacroPlugin mMacroPlugin;

    /**
     * Scratch buffer filled at the start of each onProcess call, so it must not be shared between
     * copies.
     */
    private Object[] mTargetValues;

    /**
     * Creates a plugin object.
     *
     * @param cfg plugin configuration object
     * @throws ConfigurationException configuration error
     */
    public ForwardPlugin(PluginConfiguration cfg) throws ConfigurationException {
        super(cfg);

        String s = cfg.getTrimmedRequiredValue(CFG_TARGET_PROJECT);
        Parameter p = new Parameter(s);
        mTargetProject = p.getLiteralValueAsString();
        mTargetProjectVariable = p.getVariableName();

        mListVariable = cfg.getTrimmedRequiredValue(CFG_LIST_VARIABLE);
        mTargetVariable = cfg.getTrimmedRequiredValue(CFG_TARGET_VARIABLE);

        mVariables = cfg.getTrimmedCsvValues(CFG_VARIABLES);
        mVariableCount = mVariables.length;

        String[] ss = cfg.getTrimmedCsvValues(CFG_TARGET_VARIABLES);
        // An empty TargetVariables list is allowed and means the target names equal the source
        // names; otherwise the counts must match, so for example 2 Variables with 3
        // TargetVariables is rejected.
        if (ss.length != 0 && mVariableCount != ss.length) {
            throw new ConfigurationException("number of " + CFG_VARIABLES + " ["  + mVariableCount + "] does not match number of "
                    + CFG_TARGET_VARIABLES + " [" + ss.length + "]");
        }
        // Copied so that the two arrays are never the same object.
        mTargetVariables = ss.length == 0 ? Arrays.copyOf(mVariables, mVariableCount) : ss;
        mTargetValues = new Object[mVariableCount];

        mSepChar = cfg.getValue(CFG_SEP_CHAR, DEF_SEP_CHAR);

        PluginConfiguration mpcfg = new PluginConfiguration(new Profile(), cfg.getPluginName(),
                cfg.getServerProject(), 1, cfg.getPluginPos(), cfg.abortOnError());
        // The macro plugin receives the raw TargetProject text, so it can still resolve a
        // variable-based target itself.
        mMacroPlugin = new MacroPlugin(mpcfg, s);

        if (mTargetProject != null) {
            ServerProjectPool.addEventListener(this);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Void onProcess(Transaction ta) throws CheckedPluginException, InterruptedException {

        Object obj = ta.getValue(mListVariable);
        if (obj == null) {
            return null;
        }
        // The list is marked consumed before tokenizing, so an empty or blank list still counts as
        // consumed.
        ta.setConsumed(mListVariable);

        // With the default separator, an input of "a, b ,c" yields the trimmed tokens a, b and c.
        String[] ss = SysTool.getTokensTrimmed(obj.toString(), mSepChar, false);
        if (ss == null || ss.length <= 0) {
            return null;
        }

        boolean reportUnmatched = false;

        // The target-project value is read once here and written into the target transaction on
        // each iteration.
        String projectValue = mTargetProjectVariable == null ? null : ta.getValueAsString(mTargetProjectVariable);
        if (projectValue != null) {
            ta.setConsumed(mTargetProjectVariable);
        }

        // Source values are read once, before the loop, and the same values are forwarded for
        // every token; only non-null values are marked consumed.
        for (int i = 0; i < mVariableCount; i++) {
            mTargetValues[i] = ta.getValue(mVariables[i]);
            if (mTargetValues[i] != null) {
                ta.setConsumed(mVariables[i]);
            }
        }

        // One target transaction is reused for all tokens and is reset at the end of each
        // iteration.
        Transaction tarTA = ta.copy(Transaction.CopyStrategy.EMPTY_SYNC_PROCESSING);
        for (String s : ss) {
            // The project value must be set again on each pass because removeAllVariables at the
            // end of the previous pass cleared it.
            if (projectValue != null) {
                tarTA.set(mTargetProjectVariable, projectValue);
            }
            tarTA.set(mTargetVariable, s);
            for (int i = 0; i < mVariableCount; i++) {
                tarTA.maybeSet(mTargetVariables[i], mTargetValues[i]);
            }

            try {
                mMacroPlugin.onProcess(tarTA);
            } catch (CheckedPluginException exc) {
                ta.setErrorMsg(tarTA.getErrorMsg());
                throw exc;
            }

            if (isDebugEnabled()) {
                logDebug(tarTA.toString());
            }

            // The unmatched-variables warning is logged at most once per onProcess call, for the
            // first token whose run leaves unresolved variables.
            if (!reportUnmatched) {
                Set<String> unresolved = tarTA.getUnresolved();
                if (unresolved != null && unresolved.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("unmatched input variables (Project: ").append(getServerProject()).append(")");
                    for (String unresolvedVar : unresolved) {
                        sb.append("\n  ==> ").append(unresolvedVar);
                    }
                    logWarn(sb.toString());
                    reportUnmatched = true;
                }
            }
            // Variables and the error message are cleared so that the next token starts from an
            // empty transaction.
            tarTA.removeAllVariables();
            tarTA.setErrorMsg(null);
        }

        return null;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public ForwardPlugin copy() throws CheckedPluginException, InterruptedException {
        ForwardPlugin plugin = (ForwardPlugin)super.copy();
        plugin.mMacroPlugin = mMacroPlugin.copy();
        // A fresh buffer keeps concurrent copies from overwriting each other's forwarded values.
        plugin.mTargetValues = new Object[mVariableCount];
        return plugin;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void terminate() {
        super.terminate();
        mMacroPlugin.terminate();
        // Only the model instance removes the listener; copies just terminate their own macro
        // plugin.
        if (this == mModel) {
            if (mTargetProject != null) {
                ServerProjectPool.removeEventListener(this);
            }
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void onEvent(ServerProjectPoolEvent type, Map<String, ServerProject> pool) throws EventException {
        switch (type) {
            case BEFORE_UPDATE :
                ServerProject sp = pool.get(getServerProject());
                // The update fails only while this plugin still belongs to its project and the new
                // pool lacks the target project; all other event types do nothing.
                if (sp != null && sp.getPlugins().contains(this) && !pool.containsKey(mTargetProject)) {
                    throw new EventException(new BadProjectException(getServerProject(),
                            "invalid plugin '" + getName() + "': server project '" + mTargetProject + "' not found"));
                }
            default :
        }
    }
}
