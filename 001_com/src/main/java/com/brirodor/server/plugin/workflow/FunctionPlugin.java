package com.brirodor.server.plugin.workflow;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.BadPluginException;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.core.PluginParser;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.List;

/**
 * Process transaction and return output values to the caller. It has similar semantics as {@link SequencePlugin}, but nested plugins operate on a
 * temporary copy of a transaction; input variables are filled from the inline parameters and output variables are copied back to the caller's
 * transaction.
 */
public class FunctionPlugin extends SequencePlugin {
  private static final String CFG_PLUGINS = "Plugins";
  private static final String CFG_INPUT_VARIABLES = "InputVariables";
  private static final String CFG_OUTPUT_VARIABLES = "OutputVariables";

  private final String[] mInputVariables;
  private final String[] mOutputVariables;
  private final Parameter[] mInputParameters;
  private final String[] mOutputParameters;
  private final int mInputCount;
  private final int mOutputCount;

  /**
   * Constructor
   *
   * @param aConfiguration
   *          plugin's configuration
   * @param aInlineParams
   *          input parameters followed by output variable names
   * @throws ConfigurationException
   *           invalid configuration
   * @throws InterruptedException
   *           interrupted
   */
  public FunctionPlugin(final PluginConfiguration aConfiguration, final String... aInlineParams)
      throws ConfigurationException, InterruptedException {
    // The nested plugins must be parsed before the super call. A parse failure or an empty list
    // therefore surfaces as a ConfigurationException from here.
    super(aConfiguration, createNestedPlugins(aConfiguration));

    mInputVariables = aConfiguration.getTrimmedCsvValues(CFG_INPUT_VARIABLES);
    mOutputVariables = aConfiguration.getTrimmedCsvValues(CFG_OUTPUT_VARIABLES);
    mInputCount = mInputVariables.length;
    mOutputCount = mOutputVariables.length;

    // The inline parameters list the inputs first, then the outputs. For example, InputVariables
    // "a,b" and OutputVariables "r" need 3 inline parameters: two input values and one target
    // name.
    if (aInlineParams.length != mInputCount + mOutputCount) {
      throw new ConfigurationException("number of inline parameters " + aInlineParams.length
          + " does not match number of variables " + (mInputCount + mOutputCount)
          + '(' + CFG_INPUT_VARIABLES + '+' + CFG_OUTPUT_VARIABLES + ')');
    }

    mInputParameters = new Parameter[mInputCount];
    for (int i = 0; i < mInputCount; ++i) {
      // Inputs are parameters evaluated against the caller, while outputs are plain variable names
      // in the caller's transaction.
      mInputParameters[i] = new Parameter(aInlineParams[i]);
    }
    mOutputParameters = new String[mOutputCount];
    for (int i = 0; i < mOutputCount; ++i) {
      mOutputParameters[i] = aInlineParams[mInputCount + i];
    }
  }

  @Override
  protected boolean isPCEnabled() {
    return true;
  }

  @Override
  public Void onProcess(final Transaction aTransaction) throws CheckedPluginException, InterruptedException {
    // The body works on a copy, so only the listed output variables reach the caller.
    final Transaction lT = aTransaction.copy(Transaction.CopyStrategy.EMPTY_SYNC_PROCESSING);

    // fill input variables
    for (int i = 0; i < mInputCount; ++i) {
      // Inputs are evaluated against the caller's transaction, not the copy.
      lT.maybeSet(mInputVariables[i], mInputParameters[i].getValue(aTransaction));
    }

    // process the function body
    mPerformanceCounter.pause();
    try {
      super.onProcess(lT);
    } finally {
      mPerformanceCounter.resume();
    }

    // copy output variables back to the calling transaction
    for (int i = 0; i < mOutputCount; ++i) {
      // Reached only if the body completed, so nothing is copied back after an exception.
      aTransaction.maybeSet(mOutputParameters[i], lT.getValue(mOutputVariables[i]));
    }

    return null;
  }

  /**
   * Parse included plugins
   *
   * @param aConfiguration
   *          configuration
   * @throws ConfigurationException
   *           invalid configuration
   * @throws InterruptedException
   *           interrupted
   */
  private static Plugin<?>[] createNestedPlugins(final PluginConfiguration aConfiguration)
      throws ConfigurationException, InterruptedException {
    try {
      final List<Plugin<?>> lPlugins = PluginParser.parse(aConfiguration.getServerProject(), aConfiguration.getProfile(),
          aConfiguration.getTrimmedRequiredValue(CFG_PLUGINS), aConfiguration.getPluginPos());
      // A function with no body is rejected at configuration time.
      if (lPlugins.size() == 0) {
        throw new ConfigurationException("empty plugin list not reasonable");
      }
      return lPlugins.toArray(new Plugin<?>[0]);
    } catch (final BadPluginException e) {
      // Only the message of the parse error is kept.
      throw new ConfigurationException(e.getMessage());
    }
  }
}
