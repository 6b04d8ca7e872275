package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Hashes the value of the specified variables.<br>
 * The output is the <tt>String.hashCode()</tt> of the value, read as an unsigned 32-bit number and written in decimal.
 *
 */
public class HashPlugin extends AbstractVariableMapPlugin {
  public HashPlugin(final PluginConfiguration conf, final String... variables) throws ConfigurationException {
    super(conf, variables);
  }
  
  @Override
  public void onProcess(final Transaction vm, final String orgVarName, final String newVarName) {
      
    Object objToHash = vm.getValue(orgVarName);
   
    
    // A null value leaves both variables unchanged.
    if (objToHash != null) {
      if(newVarName.equals(orgVarName)) {
        vm.removeVariable(orgVarName);
      }
      else {
        vm.setConsumed(orgVarName);
      }
      
      
      // hashCode() is a signed int, widened here to long so the unsigned value fits.
      long hash = objToHash.toString().hashCode();
      // Adding 2^32 maps negative hashes onto 2^31..2^32-1, e.g. -1 becomes 4294967295;
      // non-negative hashes stay as they are.
      if(hash < 0)
      {
        hash += 4294967296L; // 2^32, makes the hash unsigned
      }
      
      
      
      vm.set(newVarName, Long.toString(hash));

    }
  }
}
