package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.core.PluginUtils;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.SimpleFormatter;

import java.util.Arrays;

/**
 * Concatenates the values of up the original variables into a new one.
 * 
 *  <p><u>Configuration</u></p>
 * <table border="1">
 * <tr><th>Parameter</th><th>Description</th><th align="center">Type</th><th align="center">Mandatory</th><th align="center">Default value</th></tr>
 * <tr><td valign="top"><tt>OrgVariables</tt></td><td valign="top">A list of csv containing the name of variables to use in concatenation.<br>This parameter is optional and can be replaced by a variable number of inline argument</td><td valign="top" align="center">String</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * <tr><td valign="top"><tt>NewVariable</tt></td><td valign="top">A new variable containing the concatenation of the value of the original variables.<br>This parameter inline argument</td><td valign="top" align="center">String</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * <tr><td valign="top"><tt>Mask</tt></td><td valign="top">See below.</td><td align="center" valign="top">String</td><td align="center" valign="top">-</td><td align="center" valign="top">{0}{1}{2}...{n-1}</td></tr>
 * <tr><td valign="top"><tt>OnEmptyVariable</tt></td><td valign="top">See below.</td><td align="center" valign="top">String</td><td align="center" valign="top">-</td><td align="center" valign="top">CONTINUE</td></tr>
 * </table>
 *
 *
 * <p><u>Mask</u></p>
 * <ul>
 * <li>The mask is used to indicate how the concatenation is built.<br>
 * The scheme '<tt><b>{</b><i>i</i><b>}</b></tt>' corresponds to the original value of variable <i>i</i> and <i>i</i> ranges from 0 to <i>n</i>-1 (Example: {0}).<br>
 * The name is case sensitive.
 * <ul>
 * <li>Any other character is used without change.</li>
 * <li>To entitle a character that is one of the three characters <b>&lt;</b>&lt; and <b>&gt;</b>&gt; brackets, place the latter one more time (Example: &lt;&lt;).</li>
 * </ul>
 * <li>The mask length cannot exceed <tt>Integer.MAX_VALUE</tt>.</li>
 * <li>If this parameter is not set, the plugin uses a default mask which concatenate the original variables using the order among the list. Here is an example:
 * <table border="1">
 * <tr><td><i>Example :</i></td></tr>
 * <tr><td>0:A="First," <br>1:B="second," <br>2:C="and last." </td></tr>
 * <tr><td>0:Mask="{0}{1}{2}" <br>0:NewVariable="Z" </td></tr>
 * <tr><td>But, no original variable list. <br>1:Z="First,second,and last." </td></tr>
 * </table></li>
 * </ul>
 * 
 * <p><u>OnEmptyVariable</u></p>
 * <ul>
 * <li>An action to perform when at least one of the original variable contains an empty value (null or with a length of 0). <br>The only possible values are:</li>
 * <ul>
 * <li><tt><b>CONTINUE</b></tt>, which is not case sensitive and is used by default, indicate that the concatenation continues. For each empty original variable, the plugin simply gives a default value to the variable (the empty String).</li> 
 * <li><tt><b>DROP</b></tt>, which is not case sensitive, indicate that the concatenation is interrupted. The plugin simply drops the new variable.</li>
 * 
 * </ul>
 * 
 * <li>This parameter does not cover the case where all the original variables are missing.
 * In this case, the plugin always drops the new variable.</li>
 * 
 * <li>This parameter does not apply to the <b>Mask</b> parameter. All the values related to the original variables are inserted according to the mask.</li>
 * </ul>
 * 
 */
public class ConcatPlugin extends AbstractPlugin<Void> {
  private static final String CFG_ORG_VARS      = "OrgVariables";
  private static final String CFG_NEW_VAR       = "NewVariable";
  private static final String CFG_MASK          = "Mask";
  private static final String CFG_ON_EMPTY_VAR  = "OnEmptyVariable";
  

  private static enum OnEmptyVarAction {
    CONTINUE, DROP
  };

  private final Parameter[]   mOrgVariables;    // name of the original variables
  private final int           mOrgVariableCount; // the number of original variables
  private final String        mNewVariable;     // the name of the new variable
  private final SimpleFormatter   mFormatter;       // the formatter related to the mask
  private final OnEmptyVarAction  mOnEmptyVariable;             // What do you do when there is a missing or empty original variable
  
  /**
   * Creates an instance of the plugin and applies the arguments to it.
   * <br>
   * This constructor accepts the arguments which correspond to the original variables (n arguments) and the new variable (last argument).
   * <br>
   * The <b>OrgVariables</b> and <b>NewVariable</b> parameters are read from the configuration only when no argument is given.
   * A single argument is rejected because the new variable is missing.
   * 
   * @param conf                  the configuration
   * @param variables             a non-null array
   * @throws ConfigurationException if an error occurs when trying to retrieve the parameters in the configuration
   */
  public ConcatPlugin(final PluginConfiguration conf, final  String... variables) throws ConfigurationException {
    super(conf);
    // A single argument would become the new variable and leave no original variables, so it is
    // rejected here rather than producing an empty concatenation.
    if (variables.length == 1) {
      throw new ConfigurationException("missing inline " + CFG_NEW_VAR);
    }

    
    String[] tmpArray;
    // With no inline arguments, both the original variables and the new variable come from the
    // configuration, and both are mandatory there.
    if (variables.length == 0) {
      tmpArray = conf.getTrimmedRequiredCsvValues(CFG_ORG_VARS);
    }
    else {
      // Every inline argument except the last is an original variable; for ("A", "B", "Z") the
      // originals are A and B.
      tmpArray = Arrays.copyOfRange(variables, 0, variables.length - 1);
    }
      
    mOrgVariableCount = tmpArray.length;
    mOrgVariables = new Parameter[mOrgVariableCount];
    for (int i = 0; i < mOrgVariableCount; i++) {
      mOrgVariables[i] = new Parameter(tmpArray[i]);
    }
    
    // The last inline argument names the new variable, e.g. "Z" for ("A", "B", "Z").
    mNewVariable = (variables.length == 0 ? conf.getTrimmedRequiredValue(CFG_NEW_VAR) : variables[variables.length - 1]);
    
    
    // Without a Mask, the default places every original variable in list order; for 3 variables
    // this is "{0}{1}{2}".
    String mask = conf.getTrimmedValue(CFG_MASK, defaultMask(mOrgVariableCount));
    try {
      mFormatter = SimpleFormatter.valueOf(PluginUtils.mask2Format(mask));
    }
    catch(IllegalArgumentException iae) {
      throw new ConfigurationException("invalid " + conf.getParameter(CFG_MASK) + ": " + mask);
    }
    // A mask may use fewer placeholders than there are original variables, but not more, so an
    // oversized mask fails at configuration time instead of on each transaction.
    if(mFormatter.getArgumentCount() > mOrgVariableCount) {
      throw new ConfigurationException("invalid " + conf.getParameter(CFG_MASK) + ": " + mask + ": the number of arguments (" + mFormatter.getArgumentCount() + ") is greater than the number of original variables (" + mOrgVariableCount + ")");
    }
    
    String action = conf.getTrimmedValue(CFG_ON_EMPTY_VAR, null);
    if (action == null) {
      mOnEmptyVariable = OnEmptyVarAction.CONTINUE;
      logInfo("parameter " + CFG_ON_EMPTY_VAR +" not set, using default: " + mOnEmptyVariable);
    }
    else {
      try {
        // Upper-casing makes the setting case-insensitive, so "drop" and "Drop" both select DROP;
        // any other text is rejected.
        mOnEmptyVariable = OnEmptyVarAction.valueOf(action.toUpperCase());
      }
      catch(IllegalArgumentException iae) {
        throw new ConfigurationException("invalid " + conf.getParameter(CFG_ON_EMPTY_VAR) +": " + action);
      }
    }
  }
  
  /**
   * Returns a string representation of the default mask, which is based off the number of original variables
   * By default, Mask uses the order (0,1,2,...,n-1) for all the n original variables
   * @param count the number of original variable
   * @return a string mask
   */
  private String defaultMask(int count) {
    // The capacity is exact while every index is a single digit (count up to 10, e.g. 4 gives
    // "{0}{1}{2}{3}", 12 chars); larger counts make the builder grow.
    StringBuilder sb = new StringBuilder(3 * count);
    for (int i = 0; i < count; i++) {
      sb.append('{').append(i).append('}');
    }

    return sb.toString();
  }

  /**
   * <ul>
   * <li>For each original variable, this method extracts its value then put it in a new variable after applying the mask.</li>
   * <li>If at least one of the original variable does not exist, then value of the related location in the mask is a empty String.</li>
   * <li>When all the original values are missing, Plugin deletes the new variable.
   * </ul>
   * @throws CheckedPluginException if a error occurs during the process
   */
  @Override
  public Void onProcess(final Transaction vm) throws CheckedPluginException {

    
    String[] values = new String[mOrgVariableCount]; // values of the original variables
    boolean missingAll = true;
    boolean missingAtLeastOne = false;
    // A null value is replaced by "" so the formatter never receives null. missingAll stays true
    // only if every value is null, while an empty string counts as present for missingAll but as
    // missing for missingAtLeastOne.
    for (int i = 0; i < mOrgVariableCount; i++) {
      String tmp = mOrgVariables[i].getValueAsString(vm);
      if(tmp == null) values[i] = "";
      else {
        values[i] = tmp;
        missingAll = false;
      }
      
      if(tmp == null || tmp.length() == 0) missingAtLeastOne = true;
    }
    
    // The new variable is removed before any branch runs, so an earlier value never survives a
    // drop, a warning or a format error.
    vm.removeVariable(mNewVariable);
    // A value is written only when at least one original value exists and, under DROP, none is
    // null or empty; under CONTINUE, empty values are formatted as "".
    if(missingAll == false && !(mOnEmptyVariable == OnEmptyVarAction.DROP && missingAtLeastOne == true) ) {
      try {
        String tmp = mFormatter.format((Object[]) values);
        vm.set(mNewVariable, tmp);
      }
      catch(IllegalArgumentException iae) {
        handleError(vm, "cannot build concat output, bad index: " + iae.getMessage());
      }
    }else if (missingAll == true) {
      logWarn("all " + CFG_ORG_VARS + " are missing, drops the NewVariable " + mNewVariable);
    }else {
      logWarn("at least one OrgVariable is empty or missing, ConcatPlugin drops the NewVariable " + mNewVariable);
    }
    
    
    return null;
  }
}
