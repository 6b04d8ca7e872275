package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * From the rightmost part of the original variable's value,
 * Plugin extracts a substring of length <b>Length</b> and uses it as a new variable's value.
 *
 * <p><u>Configuration</u></p>
 * <table border="1">
 * <tr><th>Parameter</th><th>Description</th><th align="center">Type</th><th align="center">Mandatory</th><th align="center">Default value</th></tr>
 * <tr><td>Length</td><td>The length of the subsring (accepted values from 1 to 2^31-1).<br>It can be specified as inline argument.</td><td valign="top" align="center">Double</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * </table>
 *
 */
public class RightPlugin extends AbstractVariableMapPlugin {
  private static final String CFG_LENGTH = "Length";
  
 
  private final int mLength;
  
  /**
   * Applies the argument to the instance of this plugin.
   * @param conf                the configuration
   * @param length               the length of the subsring. See below for its restriction.
   * @param variables            use the format <tt>"orgVariable[ as newVariable]"</tt>.<br>If no <tt>newVariable</tt> is specified, the <tt>orgVariable</tt> is used instead.
   * @throws ConfigurationException if an error occurs during the retrieving of the parameter value linked to its value in the configuration
   */
  public RightPlugin(final PluginConfiguration conf, final Double length, final String... variables) throws ConfigurationException {
    super(conf, variables);
    // intValue() truncates, and the comparison below rejects non-whole or out-of-range lengths:
    // 3.5 becomes 3 and fails, 3e9 saturates to Integer.MAX_VALUE and fails, and NaN becomes 0 and
    // fails.
    mLength = length.intValue();
    
    if(mLength <= 0 || mLength != length.doubleValue()) {
      throw new ConfigurationException("invalid Length");
    }
  }
  
  /**
   * Applies the configuration to the instance of this plugin.
   * @param conf					the configuration
   * @param variables			use the format <tt>"orgVariable[ as newVariable]"</tt>.<br>If no <tt>newVariable</tt> is specified, the <tt>orgVariable</tt> is used instead.
   * @throws ConfigurationException if an error occurs during the retrieving of the parameter value linked to its value in the configuration
   */
  public RightPlugin(final PluginConfiguration conf, final String... variables) throws ConfigurationException {
	  super(conf, variables);
	  mLength = conf.getRequiredIntValue(CFG_LENGTH);
	  
	  // A configured Length must be at least 1, matching the inline constructor.
	  if(mLength < 1) {
	      throw new ConfigurationException("invalid " + conf.getParameter(CFG_LENGTH));
	  }
  }  
  /**
   * Extracts <b>Length</b> last characters from the original variables's value, to store them in the new variable.<br>
   * If the original value length is smaller than <b>Length</b>, the new variable has the value of the original value.
   */
  @Override
  public void onProcess(final Transaction vm, final String orgVarName, final String newVarName) {
    // The raw value is read and converted with toString(), so non-string values are cut from their
    // toString() text.
    Object o = vm.getValue(orgVarName);
      
    // A null value changes nothing and does not consume the original.
    if (o != null) {
      
      String tmpValue = o.toString();
      String newValue;
      int len = tmpValue.length();
      
      // The cut starts at len - Length. With Length 3, "ABCDE" (len 5) gives substring(2) = "CDE",
      // while "AB" is copied whole.
      if(len > mLength) {
        newValue = tmpValue.substring(len - mLength);
      }
      else {
        newValue = tmpValue;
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
