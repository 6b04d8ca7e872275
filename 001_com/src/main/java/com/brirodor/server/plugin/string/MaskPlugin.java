package com.brirodor.server.plugin.string;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.core.PluginUtils;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.SimpleFormatter;

/**
 * This plugin masks a value using a mask specified in the configuration.
 * The mask can have several parts, e.g. from five chars of the original value take char 1 and char 3.
 *
 *
 * <p><u>Configuration</u></p>
 * <table border="1">
 * <tr><th>Parameter</th><th>Description</th><th align="center">Type</th><th align="center">Mandatory</th><th align="center">Default value</th></tr>
 * <tr><td valign="top"><tt>FromMask</tt></td><td valign="top">A mask describing the original value.<br>Characters of '<tt>A</tt>' in the mask represent the chars at the same position in the original value.<br>Characters of '<tt><b>-</b></tt>' represent chars that will be ignored.<br>At least one character of '<tt>A</tt>' must appear.</td><td valign="top" align="center">String</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * <tr><td valign="top"><tt>ToMask</tt></td><td valign="top">See below.</td><td valign="top" align="center">String</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * </table>
 *
 * <p><u>ToMask</u></p>
 * <ul>
 * <li>The mask is used to indicate how the chars of the value are parsed.<br>
 * The scheme '<tt><b>{</b><i>i</i><b>}</b></tt>' corresponds to the <i>i</i><sup>th</sup> group of characters and <i>i</i> ranges from 0 to <i>n</i>-1 (Example: {0}).
 * <ul>
 * <li>Any other character is used without change.</li>
 * <li>To entitle a character that is one of the three characters <b>&lt;</b>&lt;, <b>&gt;</b>&gt;, and <b>-</b>-, place the latter one more time (Example: &lt;&lt;).</li>
 * </ul>
 * <li>
 * The group of characters <tt><b>{</b><i>i</i><b>}</b></tt> corresponds to the extracted value from the value, according to the <b>FromMask</b>.
 * If no value found in the description of the original value, the group is replaced by an empty String.<br>
 * Here are the rules that lead to the mask:
 * 		<ol>
 * 		<li>Find all groups of characters '<i>{<b>[0..n-1]d+</b>}</i>'.</li>
 * 		<li>Scan the mask in the order to look for groups of characters '<tt>A</tt>' with variable size.<br>See below for explanation.</li>
 * 		<li>Each smallest suites of '<tt>A</tt>' characters corresponds to the value of the <i>i</i><sup>th</sup> group of chars, depending on the length of it.</li>
 * 		<li>Then you replace the suite by the '<tt>{</tt><tt>i</tt><tt>}</tt>' scheme
 * 		</ol>
 </li>
 * <li>You have to notice that the plugin does not check the integrity of the characters '<i>{<b>[0..n-1]d+</b>}</i>' inside your description, <b>FromMask</b>.<br>
 * Indeed, the plugin does not complain if a '1' is missing or '4' is appearing twice where '3' appears only once. <br>The plugin accept such mask in the configuration and processes it, as you do it once.<br>
 * Yet, you may face an unexpected behavior and be surprised by the result of processing. <br>Therefore, to avoid this situation, we strongly recommend these mask rules:
 * 	<ul>
 * 	<li>Each group of characters must be used once.</li>
 * 	<li>Always start with the group of characters '{0}' and increase it sequentially for the rest of the mask. That is, '{0}' followed by '{1}', then '{1}' followed by '{2}', and so on.</li>
 * 	</ul>
 * 	<li>The mask length cannot exceed <tt>Integer.MAX_VALUE</tt>.</li>
 * </li>
 * <li> Example of use:
 * <table border="1">
 * <tr><td align="center"><u><i>Mask</i></u></td><td align="center"><u><i>New value</i></u></td></tr>
 * <tr><td>{0}&lt;{1}&gt;&lt;&lt;</td><td>123&lt;456&gt;&lt;</td></tr>
 * <tr><td>Hello {0}</td><td>Hello World</td></tr>
 * <tr><td>&lt;&lt;&gt;%%&gt;{0}</td><td>&lt;&gt;%%&gt;World</td></tr>
 * <tr><td>{0} {1}</td><td>World Secured</td></tr>
 * <tr><td>{1} {0}</td><td>Secured World</td></tr>
 * <tr><td>{2}-{1}-{0}</td><td>Future-Is-Secure</td></tr>
 * <tr><td>{1}-{2}-{0}</td><td>Is-Secure-Future</td></tr>
 * </table>
 * </li>
 * </ul>
 *
 */
public class MaskPlugin extends AbstractVariableMapPlugin {
  private static final String CFG_FROM_MASK     = "FromMask";
  private static final String CFG_TO_MASK       = "ToMask";
  
  
  private final PluginUtils.FromElement[] mFroms;         // The FromElements given by the FromMask
  private final int                     mFromValueCount;  // the number of values to expect (= froms.length)
  private final SimpleFormatter             mFormatter;       // The formatter related to the ToMask
  
  /**
   * Builds the instance of the plugin by applying the configuration to it.
   * <br>
   * If the <strong>ToMask</strong> and/or <strong>FromMask</strong> parameters is (are) missing and/or does not correspond to a valid mask,
   * the method throws a ConfigurationException.
   * @param config					the configuration
   * @param variables			The variable name. Use only the format <tt>"orgVariable[ as newVariable]"</tt>.<br>If no <tt>newVariable</tt> is specified, the <tt>orgVariable</tt> is used instead.
	 * @throws	ConfigurationException if an error occurs during the retrieving of the parameter value linked to its value in the configuration
   */
  public MaskPlugin(final PluginConfiguration config, final String... variables) throws ConfigurationException {
    super(config, variables);
    
    // build the from elements coming from a FROM mask
    String tmp = config.getTrimmedRequiredValue(CFG_FROM_MASK);
    
    try {
      // Whatever getFroms rejects is reported as a configuration error that shows the mask text.
      mFroms = PluginUtils.getFroms(tmp);
    }
    catch (IllegalArgumentException e) {
      throw new ConfigurationException("invalid " + config.getParameter(CFG_FROM_MASK) + " [" + tmp + "]: " + e.getMessage());
    }
    mFromValueCount = mFroms.length;
    
    // Every from element must cover at least one character.
    for(PluginUtils.FromElement fe : mFroms) {
      if(fe.getLength() == 0) throw new ConfigurationException("invalid " + config.getParameter(CFG_FROM_MASK) + " [" + tmp + "]: length of 0 is not allowed");
    }
    
    // build formatter from ToMask
    tmp = config.getTrimmedRequiredValue(CFG_TO_MASK);
    
    try {
      mFormatter = SimpleFormatter.valueOf(PluginUtils.mask2Format(tmp));
    }
    catch(IllegalArgumentException iae) {
      throw new ConfigurationException("invalid " + config.getParameter(CFG_TO_MASK) + ": " + tmp);
    }
    // ToMask may use fewer groups than FromMask produces, but not more, so an oversized mask fails
    // at configuration time.
    if(mFormatter.getArgumentCount() > mFromValueCount) throw new ConfigurationException("invalid " + config.getParameter(CFG_TO_MASK) + ": " + tmp + ": the number of arguments (" + mFormatter.getArgumentCount() + ") is greater than the number of elements in " + CFG_FROM_MASK + " (" + mFromValueCount + ")");
  }
  
  /**
   * <ul>
   * <li>Extract the part of the original value that is given by the mask ("FromMask") and 
   * <li>create the new value based on a ToMask.</li>
   * <li>A value is used the empty String if the part of the value for the related location does not exist.</li>
   * <li>This method deletes the new variable if the new value is empty.</li>
   * </ul>
   */
  @Override
  public void onProcess(final Transaction vm, final String orgVarName, final String newVarName) {
        
    Object o = vm.getValue(orgVarName);
    
    // With no original value, the new variable is left untouched and the original is not consumed.
    if(o == null) return; // no data,
    String orgValue = o.toString();
    String newValue;
    
    
    // The diagnostic loop below reads one entry per from element, so this result must have at
    // least mFroms.length entries.
    String[] orgValues = PluginUtils.split(orgValue, mFroms);
    // When trim2Null yields null, the new variable is removed below and is not rewritten.
    newValue = SysTool.trim2Null(mFormatter.format((Object[]) orgValues));
        
    String actualNewVarName;
    // A null newVarName means the result is written back into the original variable, which is then
    // not marked consumed.
    if(newVarName != null) {
      vm.setConsumed(orgVarName);
      actualNewVarName = newVarName;
    }
    else {
      actualNewVarName = orgVarName;
    }
    // Removing the variable first ensures that a null result leaves no earlier value behind.
    vm.removeVariable(actualNewVarName);
    if(newValue != null) vm.set(actualNewVarName, newValue);
    
    // diagnose
    for(int i = 0 ; i < mFromValueCount ; i++) {
      if(orgValues[i] == null || "".equals(orgValues[i])) {
        logWarn("no value found for token [" + i + "]");
      }
      else if(orgValues[i].length() != mFroms[i].getLength()) {
        logWarn("value [" + orgValues[i] + "] for token [" + i + "] is too short");
      }
    }
  }
}
