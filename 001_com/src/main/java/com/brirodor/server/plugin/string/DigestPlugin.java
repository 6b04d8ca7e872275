package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractVariableMapPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.StringConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes the value of the specified variables.<br>
 * The output of the hashing is encoded in Base64.
 *
 *
 * <p><u>Configuration</u></p>
 * <table border="1">
 * <tr><th>Parameter</th><th>Description</th><th align="center">Type</th><th align="center">Mandatory</th><th align="center">Default value</th></tr>
 * <tr><td valign="top"><tt>Algorithm</tt></td><td valign="top">Hashing algorithm to apply.<br>Standard values are <tt>MD5</tt> (default) and <tt>SHA-256</tt>.</td><td valign="top" align="center">String</td><td align="center">-</td><td align="center">&nbsp;</td></tr>
 * </table>
 *
 */
public class DigestPlugin extends AbstractVariableMapPlugin {
  private static final String CFG_ALGORITHM = "Algorithm";
  
  
  private MessageDigest mMessageDigest; // digester
  
  /**
   * Creates an instance of the plugin and applies the configuration and the inline variables to it.
   * @param conf          the configuration
   * @param variables     the inline variables
   * @throws ConfigurationException if the algorithm is unknown
   */
  public DigestPlugin(final PluginConfiguration conf, final String... variables) throws ConfigurationException {
    super(conf, variables);
 
    // The name goes straight to MessageDigest.getInstance, so any algorithm the JVM provides is
    // accepted; MD5 is used when unset.
    String tmp = conf.getTrimmedValue(CFG_ALGORITHM, "MD5");

    try {
      mMessageDigest = MessageDigest.getInstance(tmp);
    }
    catch(NoSuchAlgorithmException nsae) {
      throw new ConfigurationException("unknow algorithm '" + tmp +"'");
    }
    
  }
  
  @Override
  public DigestPlugin copy() throws CheckedPluginException, InterruptedException {
    DigestPlugin n = (DigestPlugin) super.copy();
    // A MessageDigest keeps state between calls and is not thread-safe, so each copy gets its own
    // instance of the same algorithm.
    try {
      n.mMessageDigest = MessageDigest.getInstance(mMessageDigest.getAlgorithm()); // don't share the digester
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new RuntimeException(nsae); // this should never occur because it has already been initialized through the constructor
    }
    return n;
  }

  /**
   * The output of the hashing is a string encoded in Base64.
   */
  @Override
  protected void onProcess(Transaction vm, String orgVarName, String newVarName) throws CheckedPluginException {

    Object objToHash = vm.getValue(orgVarName);
      
      
    // A null value changes nothing: the new variable is not written and the original is not
    // consumed.
    if (objToHash != null) {
      // When the result goes back into the same variable, the original is removed instead of being
      // marked consumed.
      if(newVarName.equals(orgVarName)) {
        vm.removeVariable(orgVarName);
      }
      else {
        vm.setConsumed(orgVarName);
      }
      
      // digest(byte[]) hashes the whole input and resets the digester, so nothing carries over to
      // the next value. The text is hashed as UCS2 bytes, so changing this encoding changes every
      // output.
      byte[] valueBytes = mMessageDigest.digest(StringConverter.UCS2.toBytes(objToHash.toString()));
      
      // With padded Base64, a 16-byte MD5 digest becomes 24 characters and a 32-byte SHA-256
      // digest becomes 44.
      vm.set(newVarName, StringConverter.BASE64.fromBytes(valueBytes));

    }
  }
}
