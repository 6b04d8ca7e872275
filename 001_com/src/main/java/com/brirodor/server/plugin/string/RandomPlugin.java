package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Given a minimum and maximum value, it sets random values between these limits to a list of variables.
 *
 * <p><u>Configuration</u></p>
 * <table border="1">
 * <tr><th>Parameter</th><th>Description</th><th align="center">Type</th><th align="center">Mandatory</th><th align="center">Default value</th></tr>
 * <tr><td valign="top"><tt>NewVariables</tt></td><td valign="top">List that has the variable names over which random values will be set.</td><td valign="top" align="center">String</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * <tr><td valign="top"><tt>MinValue</tt></td><td valign="top">Minimum value that can be returned.</td><td valign="top" align="center">Long</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * <tr><td valign="top"><tt>MaxValue</tt></td><td valign="top">Maximum value that can be returned.</td><td valign="top" align="center">Long</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * </table>
 */
public class RandomPlugin extends AbstractPlugin<Void> {
  private static final String CFG_NEW_VARS        = "NewVariables";
  private static final String CFG_MIN             = "MinValue";
  private static final String CFG_MAX             = "MaxValue";


  private final String[] mNewVariables;
  private final long     mMinValue;     //Minimum Value
  private final long     mMaxValue;     //Maximum Value
  
  /**
   * Creates an instance of the plugin and applies the configuration to it.
   * @param conf  the configuration
   */
  public RandomPlugin(final PluginConfiguration conf) throws ConfigurationException {
    super(conf);
    
    mNewVariables = conf.getTrimmedRequiredCsvValues(CFG_NEW_VARS);
    mMinValue = conf.getRequiredLongValue(CFG_MIN);
    mMaxValue = conf.getRequiredLongValue(CFG_MAX);
    
    // MinValue equal to MaxValue is accepted.
    if (mMaxValue < mMinValue) {
      throw new ConfigurationException("MaxValue must be bigger than MinValue");
    }
  }
  
  /**
   * Sets a new random value for every variable that has been specified.
   */
  @Override
  public Void onProcess(final Transaction t) {
    // Each variable gets its own random draw.
    for (String varName : mNewVariables) {
      double rand = Math.random();
      
      // This interpolates between MinValue (rand near 1) and MaxValue + 1 (rand 0). With min 1 and
      // max 6, rand 0.5 gives 0.5 + 3.5 = 4.0.
      double newVal = rand * mMinValue + (1 - rand) * (mMaxValue + 1);
      
      // The value is floored, so 4.9 becomes 4 and -4.9 becomes -5.
      t.set(varName, (long) Math.floor(newVal));
    }
    
    return null;
  }
}
