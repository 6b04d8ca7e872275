package com.brirodor.server.plugin.string;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.UUID;

/**
 * Generates a new unique identifier, built from a random UUID and a counter.
 * 
 *
 * <p><u>Configuration</u></p>
 * <table border="1">
 * <tr><th>Parameter</th><th>Description</th><th align="center">Type</th><th align="center">Mandatory</th><th align="center">Default value</th></tr>
 * <tr><td>Variable</td><td>A variable related to the new unique id.<br>This is the only parameter of this plugin and it can be specified as an inline argument.</td><td valign="top" align="center">String</td><td align="center">X</td><td align="center">&nbsp;</td></tr>
 * </table>
 */
public class IdPlugin extends AbstractPlugin<Void> {
  private static final String CFG_VARIABLE = "Variable";
  
  
  private final String mVariable;
  private String mUuid;
  private long      mCounter;
  private StringBuilder mSb;
  
  /**
   * Creates an instance of the plugin and applies the argument to it.
   * <br>
   * The variable is taken from the argument; the <b>Variable</b> parameter of the configuration is not read.
   * 
   * @param conf                  the configuration
   * @param variable              the variable related to the unique id. 
   * @throws ConfigurationException if an error occurs while applying the configuration
   */
  public IdPlugin(final PluginConfiguration conf, final String variable) throws ConfigurationException {
    super(conf);
    // The argument is used as given; unlike the configuration constructor, it is not trimmed or
    // checked for presence.
    mVariable = variable;
    mCounter = 0L;
    // Each instance starts from its own random UUID, so ids from different instances differ, while
    // the counter makes ids within one instance differ.
    mUuid = UUID.randomUUID().toString();
    
    mSb = new StringBuilder();
  }
  
  /**
   * Creates an instance of the plugin and applies the configuration to it.
   * @param conf  the configuration
   */
  public IdPlugin(final PluginConfiguration conf) throws ConfigurationException {
    super(conf);
    mVariable = conf.getTrimmedRequiredValue(CFG_VARIABLE);
    
    mCounter = 0L;
    mUuid = UUID.randomUUID().toString();
    
    mSb = new StringBuilder();
  }
  
  /**
   * Generates a new unique identifier.
   */
  @Override
  public Void onProcess(final Transaction t) {
    // The builder is reused across calls and must be cleared first; this shared per-call state is
    // why copy() gives each copy its own builder.
    mSb.setLength(0);
    // The pre-increment makes the first id end in "-1"; the counter is written in hex, so the
    // 255th id ends in "-ff".
    mSb.append(mUuid).append("-").append(Long.toHexString(++mCounter));
    
    t.set(mVariable, mSb.toString());
    
    return null;
  }
  
  
  
  /**
   * Returns a copy of the plugin, which has a new unique identifier related to each copy, and a counter reset to zero.
   * 
   */
  @Override
  public IdPlugin copy() throws CheckedPluginException, InterruptedException {
    // The UUID, counter and builder are replaced below, so a copy shares none of this instance's
    // per-call state.
    IdPlugin n = (IdPlugin) super.copy();
    n.mUuid = UUID.randomUUID().toString(); // ensure the new worker generates different unique ids
    n.mCounter = 0; // don't share the counter
    n.mSb = new StringBuilder(); // don't reuse the string builder
    
    return n;
  }
}
