package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * From the leftmost part of the original variable's value,
 * Plugin extracts a substring of length <b>Length</b> and uses it as a new variable's value.
 *
 * <p><u>Configuration</u></p>
 * <table border="1">
 * <tr><th>Parameter</th><th>Description</th><th align="center">Type</th><th align="center">Mandatory</th><th align="center">Default value</th></tr>
 * <tr><td>Length</td><td>The length of the subsring (accepted values from 1 to 2^31-1).<br>It can be specified as inline argument.</td><td valign="top" align="center">Double</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * </table>
 *
 */
public class LeftPlugin extends AbstractVariableMapPlugin {
  private static final String CFG_LENGTH = "Length";
  
 
  private final int mLength;
  
  /**
   * Applies the argument to the instance of this plugin.
   * @param conf                the configuration
   * @param length               the length of the subsring. See below for its restriction.
   * @param variables            use the format <tt>"orgVariable[ as newVariable]"</tt>.<br>If no <tt>newVariable</tt> is specified, the <tt>orgVariable</tt> is used instead.
   * @throws ConfigurationException if an error occurs during the retrieving of the parameter value linked to its value in the configuration
   */
  public LeftPlugin(final PluginConfiguration conf, final Double length, final String... variables) throws ConfigurationException {
    super(conf, variables);
    // intValue() truncates, and the comparison below rejects anything that was not a whole number
    // in int range. 3.5 becomes 3 and is rejected; 3e9 saturates to Integer.MAX_VALUE and is
    // rejected; NaN becomes 0 and is rejected as not positive.
    mLength = length.intValue();
    
    if(mLength <= 0 || mLength != length.doubleValue()) {
      // The message shows the original double when it was not a whole number, otherwise the int.
      throw new ConfigurationException("invalid " + conf.getParameter(CFG_LENGTH) + ": " + (mLength != length.doubleValue() ? length.doubleValue() : mLength));
    }
  }
  
  /**
   * Applies the configuration to the instance of this plugin.
   * @param conf					the configuration
   * @param variables				use the format <tt>"orgVariable[ as newVariable]"</tt>.<br>If no <tt>newVariable</tt> is specified, the <tt>orgVariable</tt> is used instead.
   * @throws ConfigurationException if an error occurs during the retrieving of the parameter value linked to its value in the configuration
   */
  public LeftPlugin(final PluginConfiguration conf, final String... variables) throws ConfigurationException {
	  super(conf, variables);
	  mLength = conf.getRequiredIntValue(CFG_LENGTH);
	  
	  // A configured Length must be at least 1, matching the inline constructor.
	  if(mLength < 1) {
	      throw new ConfigurationException("invalid " + conf.getParameter(CFG_LENGTH) + ": " + mLength);
	  }
  }
  
  /**
   * Extracts <b>Length</b> first characters from the original variables's value, to store them in the new variable.<br>
   * If the original value length is smaller than <b>Length</b>, the new variable has the value of the original value.
   */
  @Override
  public void onProcess(final Transaction vm, final String orgVarName, final String newVarName) {
    String value = vm.getValueAsString(orgVarName);
    
      
    // A null value changes nothing and does not consume the original.
    if (value != null) {
      
      String newValue;
      // Values no longer than Length are copied whole. With Length 3, "ABCDE" gives "ABC", "AB"
      // stays "AB", and "" is still written as "".
      if(value.length() > mLength) {
        newValue = value.substring(0, mLength);
      }
      else {
        newValue = value;
      }
        
     
      // When the result goes back into the same variable, the original is removed instead of being
      // marked consumed.
      if(newVarName.equals(orgVarName)) {
        vm.removeVariable(orgVarName);
      }
      else {
        vm.setConsumed(orgVarName);
      }        

      
      vm.set(newVarName, newValue);
  
    
    }
  }
}
