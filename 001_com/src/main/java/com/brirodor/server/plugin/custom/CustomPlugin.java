/*
 * Hosts a user-supplied Plugin class inside the server plugin chain. The constructor loads the
 * class named by CustomClass through a SandboxClassLoader that limits which server packages it can
 * see. It then wraps the inline values and the configuration in api adapters and creates one
 * initialized instance. Each transaction reaches that instance through a CustomTransaction
 * wrapper, and a PluginProcessException it throws becomes a regular plugin error. copy() creates a
 * fresh custom instance for the copy, and terminate() shuts the instance down after the base
 * class.
 */
package com.brirodor.server.plugin.custom;

import com.brirodor.server.api.plugin.Plugin;
import com.brirodor.server.api.plugin.PluginInitializationException;
import com.brirodor.server.api.plugin.PluginProcessException;
import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.classloader.SandboxClassLoader;
import com.brirodor.shared.configuration.ConfigurationException;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

public class CustomPlugin extends AbstractPlugin<Void> {
  /**
   * The include pattern covers only com.brirodor.server.api. The exclude pattern covers all
   * other com.brirodor.server packages.
   */
  private static final String INCLUDE_PACKAGES = "com\\.brirodor\\.server\\.api\\..*";
  private static final String EXCLUDE_PACKAGES = "com\\.brirodor\\.server\\..*";
  private static final String CFG_CUSTOM_CLASS = "CustomClass";

  /**
   * createCustomPlugin instantiates this class both in the constructor and again for every copy.
   */
  private final Class<?> mCustomClass;
  private final CustomPluginInlineParameter[] mInlineParameters;
  private final CustomPluginConfiguration mConfigParameters;
  /**
   * Not final because copy() replaces it on the copy with a newly created instance.
   */
  private Plugin mCustomPlugin;

  public CustomPlugin(final PluginConfiguration configuration, final Object... inlineValues) throws ConfigurationException {
    super(configuration);

    final String className = configuration.getTrimmedRequiredValue(CFG_CUSTOM_CLASS);
    try {
      // A new sandbox loader is built for each plugin constructed from configuration; an unknown
      // class name surfaces as a ConfigurationException.
      final SandboxClassLoader ucl = new SandboxClassLoader(Pattern.compile(INCLUDE_PACKAGES),
          Pattern.compile(EXCLUDE_PACKAGES));
      mCustomClass = ucl.loadClass(className);
      // Positions are kept, so the custom plugin receives its inline parameters in the configured
      // order, each wrapped first as a core Parameter.
      mInlineParameters = new CustomPluginInlineParameter[inlineValues.length];
      for (int i = 0; i < inlineValues.length; i++) {
        mInlineParameters[i] = new CustomPluginInlineParameter(new Parameter(inlineValues[i]));
      }
      mConfigParameters = new CustomPluginConfiguration(configuration);
      // Must run last, because initialize receives the configuration wrapper and inline parameters
      // built above.
      createCustomPlugin();
    } catch (final ClassNotFoundException exc) {
      throw new ConfigurationException(exc.getMessage());
    } catch (final PluginInitializationException exc) {
      throw new ConfigurationException(exc.getMessage());
    }
  }

  @Override
  public Void onProcess(final Transaction transaction) throws CheckedPluginException, InterruptedException {
    // A new wrapper is built per call, so reads made by the custom plugin mark variables consumed
    // in this transaction; only PluginProcessException is routed to handleError, and other runtime
    // exceptions propagate.
    try {
      // run custom plugin
      mCustomPlugin.process(new CustomTransaction(transaction));
    } catch (final PluginProcessException exc) {
      // generate error
      handleError(transaction, exc.getMessage());
    }
    // No accumulator value is produced by this plugin.
    return null;
  }

  @Override
  public CustomPlugin copy() throws CheckedPluginException, InterruptedException {
    // Without a new instance, the copy would keep using the custom object created for this plugin;
    // an initialization failure becomes a CheckedPluginException.
    final CustomPlugin copy = (CustomPlugin) super.copy();
    try {
      copy.createCustomPlugin();
    } catch (final PluginInitializationException exc) {
      throw new CheckedPluginException(exc.getMessage());
    }
    return copy;
  }

  @Override
  public void terminate() {
    super.terminate();
    // terminate custom plugin
    mCustomPlugin.terminate();
  }

  /**
   * Reflection failures (no public no-argument constructor, access denied, or a constructor that
   * throws) are rethrown unchecked, while a PluginInitializationException from initialize reaches
   * the caller; a class that is not a Plugin fails the cast.
   */
  private void createCustomPlugin() throws PluginInitializationException {
    // create instance of custom plugin
    try {
      mCustomPlugin = (Plugin) mCustomClass.getConstructor().newInstance();
      mCustomPlugin.initialize(new CustomLogger(getLogger()), mConfigParameters, mInlineParameters);
    } catch (final IllegalArgumentException exc) {
      throw new RuntimeException(exc);
    } catch (final SecurityException exc) {
      throw new RuntimeException(exc);
    } catch (final InstantiationException exc) {
      throw new RuntimeException(exc);
    } catch (final IllegalAccessException exc) {
      throw new RuntimeException(exc);
    } catch (final InvocationTargetException exc) {
      throw new RuntimeException(exc);
    } catch (final NoSuchMethodException exc) {
      throw new RuntimeException(exc);
    }
  }
}
