package com.brirodor.server.plugin.string;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.ip.IpFormat;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Converts an IP from its IPv4/IPv6 string representation to a numeric value.
 * For example:
 * "192.168.1.1"   -> 3232235777
 * "192.168.1.100" -> 3232235876
 *
 *
 * <p><u>Configuration</u></p>
 * <table border="1">
 * <tr><th>Parameter</th><th>Description</th><th align="center">Type</th><th align="center">Mandatory</th><th align="center">Default Value</th></tr>
 * <tr><td valign="top"><tt>Format</tt></td><td valign="top">Format to use for IP data. Possible values: <tt>ipv4, ipv6</tt>. Default "ipv4".</td><td valign="top" align="center">String</td><td align="center">-</td><td align="center">-</td></tr>
 * </table>
 *
 */
public class IPConvertPlugin extends AbstractVariableMapPlugin {
  private static final String CFG_FORMAT = "Format";
  
 
  private final IpFormat mFormat;
  
  /**
   * Creates an instance of the plugin and applies the configuration and the inline variables to it.
   * @param conf          the configuration
   * @param variables     the inline variables
   * @throws ConfigurationException if the format is unknown
   */
  public IPConvertPlugin(final PluginConfiguration conf, final String... variables) throws ConfigurationException {
    super(conf, variables);
    
    try {
      // The name is upper-cased, so "ipv6" selects IPV6; IPV4 is used when unset.
      mFormat = IpFormat.valueOf(conf.getTrimmedValue(CFG_FORMAT, IpFormat.IPV4.toString()).toUpperCase());
    }
    catch(IllegalArgumentException iae)  {
      throw new ConfigurationException("invalid " + conf.getParameter(CFG_FORMAT) +": " + "unknown value '" + conf.getTrimmedValue(CFG_FORMAT) +"'");
    }
  }
  
  @Override
  protected void onProcess(final Transaction vm, final String orgVarName, final String newVarName) {
      
    String value = vm.getValueAsString(orgVarName);
      
    // A null value changes nothing and does not consume the original.
    if (value != null) {
      // When both names match, the original is neither removed nor marked consumed before the new
      // value is set.
      if(newVarName.equals(orgVarName) == false) {
        vm.setConsumed(orgVarName);
      }
      

      try {
        vm.set(newVarName, mFormat.getNumericValue(value));
      }
      catch(DataFormatException dfe) {
        if(isWarnEnabled()) {
          logWarn("Error while processing variable '" + orgVarName + " = " + value +  "': "+ dfe.getMessage());
        }
      }
      catch(Exception e) {
        logError("Error while processing variable '" + orgVarName + " = " + value +  "': " + SysTool.getStackTrace(e));
      }
      
  
    
    }
  }
}
