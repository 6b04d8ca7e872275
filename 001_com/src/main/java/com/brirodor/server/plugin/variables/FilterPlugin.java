/*
 * Keeps only the variables a transaction should pass on: a configured list plus the input and/or
 * output variables declared by CUCs, and everything else is dropped. The constructor turns inline
 * CUC names into parameters and, unless NoDynamicCuc is set, adds a null entry resolved against
 * the transaction's own CUC. onProcess gathers the allowed names, warns about unresolved inputs
 * that would be lost, then calls retainVariables. Pool events only lead to warnings about literal
 * CUC names.
 */
package com.brirodor.server.plugin.variables;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolOperationalEvent;
import com.brirodor.server.cuc.pool.CucPoolOperationalEventListener;
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.HashSet;
import java.util.Set;

/**
 * Filter-out variables that are not in the definition of a given set of CUC
 */
public class FilterPlugin extends AbstractPlugin<Void> implements CucPoolOperationalEventListener {
  /**
   * Parameters of this plugin
   */
  //CHECKSTYLE:OFF
  private enum IOInterface {
    /**
     * Chooses which side of each CUC definition feeds the kept set; OUTPUT is used when
     * IOInterface is not configured.
     */
    INPUT, OUTPUT, BOTH
  }

  private static final String CFG_IOINTERFACE = "IOInterface";
  private static final String CFG_VARIABLES = "Variables";
  private static final String CFG_NO_DYNAMIC_CUC = "NoDynamicCuc";
  private static final boolean DEF_NO_DYNAMIC_CUC = false;
  //CHECKSTYLE:ON

  private final Parameter[] mCucNames;

  private final IOInterface mIOInterface;

  private final String[] mVariables;

  /**
   * Initial size of the set built for each transaction. It only grows, to the largest set seen,
   * and with load factor 1 later sets of that size do not rehash.
   */
  private int mVariableSetCapacity = 16;

  /**
   * Constructor
   *
   * @param aConfiguration
   *          plugin's configuration
   * @param aCucNames
   *          CUCs to filter on (optional)
   * @throws ConfigurationException
   *           invalid configuration
   */
  public FilterPlugin(final PluginConfiguration aConfiguration, final String... aCucNames)
      throws ConfigurationException {
    super(aConfiguration);

    // variable
    mVariables = aConfiguration.getTrimmedCsvValues(CFG_VARIABLES);

    final boolean lNoDynamicCuc = aConfiguration.getValue(CFG_NO_DYNAMIC_CUC, DEF_NO_DYNAMIC_CUC);
    // With dynamic CUC off, no inline CUCs and no variables, the kept set would always be empty
    // and every variable dropped, so this setup is rejected.
    if (lNoDynamicCuc && aCucNames.length == 0 && mVariables.length == 0) {
      throw new ConfigurationException(CFG_NO_DYNAMIC_CUC + " cannot be true if no CUC and no variable");
    }

    final int lCucCount = aCucNames.length;
    // Slot 0 holds the null dynamic entry and shifts the inline names by one. For example, two
    // inline CUCs give an array of 3, or of 2 with NoDynamicCuc.
    final int lBase = lNoDynamicCuc ? 0 : 1;
    mCucNames = new Parameter[lCucCount + lBase];
    if (!lNoDynamicCuc) {
      mCucNames[0] = new Parameter(null);
    }
    for (int i = 0; i < lCucCount; ++i) {
      mCucNames[i + lBase] = new Parameter(aCucNames[i]);
    }

    final String lIOInterface = aConfiguration.getTrimmedValue(CFG_IOINTERFACE);
    try {
      if (lIOInterface != null && lNoDynamicCuc && mCucNames.length == 0) {
        logWarn("configuration of " + CFG_IOINTERFACE + " does not make sense without a CUC");
      }
      // Upper-casing makes the match case-insensitive, so 'both' selects BOTH. An unknown word
      // makes valueOf throw, and this is reported as a configuration error.
      mIOInterface = lIOInterface == null ? IOInterface.OUTPUT : IOInterface.valueOf(lIOInterface.toUpperCase());
    } catch (final IllegalArgumentException e) {
      throw new ConfigurationException("value '" + lIOInterface + "' for parameter " + CFG_IOINTERFACE + " is not valid");
    }
    // Registers at most once, and only when some entry has a literal name, because event handling
    // checks literal names only.
    for (final Parameter lCuc : mCucNames) { // NOPMD
      if (lCuc.getLiteralValue() != null) {
        CucPool.getInstance().addOperationalEventListener(this);
        break;
      }
    }
  }

  @Override
  public Void onProcess(final Transaction aTransaction) throws CheckedPluginException {
    // A fresh set for each call, seeded with the configured variables so they survive even if no
    // CUC declares them.
    final Set<String> lOutput = new HashSet<>(mVariableSetCapacity, 1f);
    for (final String lVar : mVariables) {
      lOutput.add(lVar);
    }
    for (final Parameter lCucParameter : mCucNames) {
      final String lCucName = lCucParameter.getValueAsString(aTransaction);
      // A null name is allowed only when the transaction carries its own CUC name. Otherwise the
      // entry is reported and skipped, and the remaining entries are still processed.
      if (lCucName == null && aTransaction.getCucName() == null) {
        handleError(aTransaction,
            "CUC is not specified" + (lCucParameter.isLiteral() ? "" : " (" + lCucParameter.getVariableName() + "), missing quotes in configuration?"));
        continue;
      }

      try {
        final Cuc lCuc = aTransaction.getCuc(lCucName);

        if (mIOInterface == IOInterface.OUTPUT || mIOInterface == IOInterface.BOTH) {
          for (final Variable lOutVar : lCuc.getOutputVariables()) {
            lOutput.add(lOutVar.getID());
          }
        }
        if (mIOInterface == IOInterface.INPUT || mIOInterface == IOInterface.BOTH) {
          for (final Variable lInVar : lCuc.getInputVariables()) {
            lOutput.add(lInVar.getID());
          }
        }
      } catch (final Cuc.InvalidCucException e) {
        handleError(aTransaction, e.getMessage());
      } catch (final Transaction.MissingCucException e) {
        handleError(aTransaction, e.getMessage());
      }
    }
    final int lNewSize = lOutput.size();
    if (lNewSize == 0) {
      logWarn("no CUC output variables, all variables dropped");
    }
    // Remember the largest size; for example, a set of 20 names raises the capacity from 16 to 20
    // for the next call.
    if (mVariableSetCapacity < lNewSize) {
      mVariableSetCapacity = lNewSize;
    }

    // Unresolved variables outside the kept set are listed with their values in a single warning.
    // Nothing is logged when all of them are kept.
    final Set<String> lUnresolved = aTransaction.getUnresolved();
    if (lUnresolved.size() > 0) {
      final StringBuilder sb = new StringBuilder();
      sb.append("Unresolved input variables");
      boolean lUnexported = false;
      for (final String lVar : lUnresolved) {
        if (!lOutput.contains(lVar)) {
          lUnexported = true;
          sb.append("\n  ==> ").append(lVar).append(" = '").append(aTransaction.getValue(lVar)).append("'");
        }
      }
      if (lUnexported) {
        logWarn(sb.toString());
      }
    }

    // Runs last so the warning above can still read the values of variables that are about to be
    // dropped.
    aTransaction.retainVariables(lOutput);
    return null;
  }

  @Override
  public void terminate() {
    super.terminate();
    // Only the model instance removes the listener; any other instance returns here.
    if (this != mModel) {
      return;
    }
    for (final Parameter lCuc : mCucNames) { // NOPMD
      if (lCuc.getLiteralValue() != null) {
        CucPool.getInstance().removeOperationalEventListener(this);
        break;
      }
    }
  }

  @Override
  public void onEvent(final CucPoolOperationalEvent aType, final Set<String> aEffectedCuc) {
    switch (aType) {
      case AFTER_INIT:
        for (final Parameter lCucParameter : mCucNames) {
          if (lCucParameter.getLiteralValue() != null // NOPMD
              && !aEffectedCuc.contains(lCucParameter.getLiteralValue())) {
            logWarn("CUC [" + lCucParameter.getLiteralValue() + "] not found");
          }
        }
        break;
      // Warns for each literal CUC name in the removed set. Event types other than AFTER_INIT and
      // AFTER_REMOVE are ignored.
      case AFTER_REMOVE:
        for (final Parameter lCucParameter : mCucNames) {
          if (lCucParameter.getLiteralValue() != null // NOPMD
              && aEffectedCuc.contains(lCucParameter.getLiteralValue())) {
            logWarn("CUC [" + lCucParameter.getLiteralValue() + "] removed");
          }
        }
        break;
      default:
        break;
    }

  }
}
