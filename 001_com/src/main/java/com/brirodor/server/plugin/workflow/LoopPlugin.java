/*
 * Runs the nested plugin sequence once for each integer from a minimum to a maximum, both
 * inclusive. Either bound may be a literal or a value read from the transaction. When the minimum
 * names a variable, that variable is used as the counter and set before each pass.
 */
package com.brirodor.server.plugin.workflow;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Looping counter with subsequent execution of plugin sequence.
 */
public class LoopPlugin extends SequencePlugin {
  private final Parameter mMinParam;
  private final Parameter mMaxParam;
  /**
   * When null, no counter variable is written during the loop.
   */
  private final String mCounterVariable;

  /**
   * Constructor
   *
   * @param aConfiguration
   *          configuration
   * @param aMin
   *          minimum value, either a literal or a variable expression
   * @param aMax
   *          maximum value, either a literal or a variable expression
   * @param aPlugins
   *          plugins to nest
   * @throws ConfigurationException
   *           invalid configuration
   */
  public LoopPlugin(final PluginConfiguration aConfiguration, final Object aMin,
      final Object aMax, final Plugin<?>... aPlugins) throws ConfigurationException {
    super(aConfiguration, aPlugins);
    if (aPlugins.length == 0) {
      throw new ConfigurationException("empty plugin list not reasonable");
    }
    mMinParam = new Parameter(aMin);
    // A literal must be a Number with no fractional part; for example, 2.5 gives intValue 2, which
    // differs from 2.5, so it is rejected, while 3.0 passes.
    if (mMinParam.isLiteral() && (!(mMinParam.getLiteralValue() instanceof Number)
        || ((Number) mMinParam.getLiteralValue()).intValue() != ((Number) mMinParam.getLiteralValue()).doubleValue())) {
      throw new ConfigurationException("invalid min value: " + mMinParam);
    }
    mMaxParam = new Parameter(aMax);
    if (mMaxParam.isLiteral() && (!(mMaxParam.getLiteralValue() instanceof Number)
        || ((Number) mMaxParam.getLiteralValue()).intValue() != ((Number) mMaxParam.getLiteralValue()).doubleValue())) {
      throw new ConfigurationException("invalid max value: " + mMaxParam);
    }
    // Bound order is checked only when both bounds are literals; variable bounds in the wrong
    // order simply produce zero passes.
    if (mMinParam.isLiteral() && mMaxParam.isLiteral()
        && ((Number) mMinParam.getLiteralValue()).intValue() > ((Number) mMaxParam.getLiteralValue()).intValue()) {
      throw new ConfigurationException("min value (" + ((Number) mMinParam.getLiteralValue()).intValue()
          + ") cannot be greater than max value (" + ((Number) mMaxParam.getLiteralValue()).intValue() + ")");
    }
    mCounterVariable = mMinParam.getVariableName();
  }

  @Override
  protected boolean isPCEnabled() {
    return true;
  }

  @Override
  public Void onProcess(final Transaction aTransaction) throws CheckedPluginException, InterruptedException {
    try {
      // A null minimum defaults to 1, and a null maximum defaults to one below the minimum; for
      // example, min 1 with max null gives lLast 0 and no pass.
      final int lFirst = getIntegerValue(mMinParam, aTransaction, 1);
      final int lLast = getIntegerValue(mMaxParam, aTransaction, lFirst - 1);
      for (int i = lFirst; i <= lLast; ++i) {
        if (mCounterVariable != null) {
          aTransaction.set(mCounterVariable, i);
        }
        // Pausing the counter keeps the time spent in nested plugins out of this plugin's
        // measurement.
        mPerformanceCounter.pause();
        try {
          super.onProcess(aTransaction);
        } finally {
          mPerformanceCounter.resume();
        }
      }
    } catch (final NumberFormatException e) {
      // Both bounds are read before the loop starts, so a bad bound is reported and no pass runs.
      handleError(aTransaction, e.getMessage());
    }
    return null;
  }

  private int getIntegerValue(final Parameter aParameter, final Transaction aTransaction, final int aDefault) throws NumberFormatException {
    final Object lValue = aParameter.getValue(aTransaction);
    if (lValue == null) {
      return aDefault;
    }
    if (lValue instanceof Number) {
      // Values read at runtime are truncated by intValue, so 2.9 becomes 2, which is looser than
      // the literal check.
      return ((Number) lValue).intValue();
    }
    try {
      return Integer.parseInt(lValue.toString());
    } catch (final NumberFormatException e) {
      throw new NumberFormatException("invalid " + aParameter.getVariableName() + ": " + lValue);
    }
  }
}
