package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

/**
 * Simply replaces a list of strings by other strings, i.e. a list of *from values* by a list of *to values*.<br>
 * The *from values* is a list of String, say BigFrom. The *to values* is another list of Strings,say BigTo.<br>
 * Both lists must have the same length. Once Plugin finds a value of a variable in BigFrom,
 * it replaces the associated value by the corresponding position in the other list.<br>
 * You can also define your own default value. It replaces any missing correspondence value to the from values.
 * If no default value is provided, then no new value is set and the variable value remains unchanged.
 *
 *
 * <p><u>Configuration</u></p>
 * <table border="1">
 * <tr><th>Parameter</th><th>Description</th><th align="center">Type</th><th align="center">Mandatory</th><th align="center">Default value</th></tr>
 * <tr><td valign="top"><tt>FromValues</tt></td><td valign="top">CSV list of strings used to identify the value to replace.</td><td valign="top" align="center">String</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * <tr><td valign="top"><tt>ToValues</tt></td><td valign="top">CSV list of strings used to be replaced by.<br>This list must have the same length of the <tt>FromValues</tt> list. If it is empty, every value is replaced by the empty string.</td><td valign="top" align="center">String</td><td align="center">-</td><td align="center">&nbsp;</td></tr>
 * <tr><td valign="top"><tt>Default</tt></td><td valign="top">Value to use as replacement value if no explicit value can be found. If no default is provided, no replacement variable is added.</td><td valign="top" align="center">String</td><td align="center">-</td><td align="center">&nbsp;</td></tr>
 * <tr><td valign="top"><tt>CaseSensitive</tt></td><td valign="top">Indicates, according to a Boolean value, if the search in <tt>FromValues</tt> for a replacement has to be case sensitive or not. The default value is <tt>true</tt>, i.e. if nothing is explicitly set, then the plugin will search for exactly matching values.</td><td valign="top" align="center">Boolean</td><td align="center">-</td><td align="center"><tt>true</tt></td></tr>
 * </table>
 *
 */
public class ReplaceValuePlugin extends AbstractVariableMapPlugin {
  private static final String CFG_FROM_VALUES   = "FromValues";
  private static final String CFG_TO_VALUES     = "ToValues";
  private static final String CFG_DEFAULT       = "Default";
  private static final String CFG_IS_CASE       = "CaseSensitive";
  
  
  private final Map<String, String> mMap;
  private final String mDefault;
  private final boolean mIsCase;
  
  /**
   * Applies configuration and the specified inline variables list to the new instance of the plugin.
   * @param conf 				the configuration
   * @param variables		the list of inline variables (usually from to)
   * @throws ConfigurationException if an error occurs during the retrieving of the parameter value linked to its value in the configuration
   */
  public ReplaceValuePlugin(final PluginConfiguration conf, final String... variables) throws ConfigurationException {
    super(conf, variables);
    // notice the use of getTrimmedCsvValuesWithEmptyStrings instead of getTrimmedCsvValues
    // this is to allow an empty string as a value : ,,,,,,,,
    String[] tmpFroms = conf.getTrimmedCsvValuesWithEmptyStrings(CFG_FROM_VALUES);
    // Empty entries are allowed, but a FromValues list with no entries at all counts as missing.
    if(tmpFroms.length == 0) throw new ConfigurationException("missing mandatory " + conf.getParameter(CFG_FROM_VALUES));
    
    
    String[] tmpTos = conf.getTrimmedCsvValuesWithEmptyStrings(CFG_TO_VALUES);
    // When ToValues is unset or a single empty entry, every from value maps to "". With FromValues
    // "a,b,c" that gives a, b and c all mapping to "". The length check applies only when ToValues
    // is given.
    if(tmpTos.length == 0 || (tmpTos.length == 1 && tmpTos[0].isEmpty())) {
      tmpTos = new String[tmpFroms.length];
      for(int i = 0 ; i < tmpFroms.length ; i++) tmpTos[i] = "";
    }
    else if(tmpFroms.length != tmpTos.length) throw new ConfigurationException(CFG_FROM_VALUES + " and " + CFG_TO_VALUES + " must have the same length");
    
    // A null default means an unmatched value leaves the new variable unwritten.
    mDefault = conf.getTrimmedValue(CFG_DEFAULT);
    // Matching is case-sensitive unless CaseSensitive is set to false.
    mIsCase  = conf.getValue(CFG_IS_CASE, true);
    
    // With load factor 1.0, a capacity of one slot per from value lets the map hold every entry
    // without resizing.
    mMap = new HashMap<String, String>(tmpFroms.length, 1.0f);
    for(int i = 0 ; i < tmpFroms.length ; i++) {
      // Case-insensitive keys are stored upper-cased and looked up the same way, so "abc" and
      // "ABC" count as duplicates there but not when matching is case-sensitive.
      String tmpKey = (mIsCase == true ? tmpFroms[i] : tmpFroms[i].toUpperCase());
      if(mMap.containsKey(tmpKey)) throw new ConfigurationException("duplicate value '" + tmpFroms[i] +"' in " + CFG_FROM_VALUES);
      mMap.put(tmpKey, tmpTos[i]);
    }
  }
  
  /**
   * Sets the new value to the variable, based on the list of configuration values.
   * If the variable does not have any string value, no modification occurs.
   * 
   */
  @Override
  public void onProcess(final Transaction vm, final String orgVarName, final String newVarName) {
    String value = vm.getValueAsString(orgVarName);
    
    // A null value changes nothing and does not consume the original.
    if(value != null) {
      // The original is consumed even when no replacement is found and nothing is written.
      if(newVarName.equals(orgVarName) == false) {
        vm.setConsumed(orgVarName);
      }
      
      // A miss yields null, while a value explicitly mapped to "" is non-null, so it is written
      // and not replaced by Default.
      value = mMap.get(mIsCase ? value : value.toUpperCase());
      // Default applies only when the value has no entry in FromValues.
      if(value == null && mDefault != null) value = mDefault;
      
      if(value != null) vm.set(newVarName, value);
    }
  }
}
