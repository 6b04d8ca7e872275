/*
 * Read-only adapter that exposes the core plugin configuration to custom plugins through the api
 * PluginConfiguration interface. Each query, including raw values looked up by name, is passed
 * straight to the wrapped core configuration.
 */
package com.brirodor.server.plugin.custom;

import com.brirodor.server.api.plugin.PluginConfiguration;

public class CustomPluginConfiguration implements PluginConfiguration {
  private final com.brirodor.server.plugin.core.PluginConfiguration mConfig;

  public CustomPluginConfiguration(final com.brirodor.server.plugin.core.PluginConfiguration config) {
    mConfig = config;
  }

  @Override
  public String getServerProject() {
    return mConfig.getServerProject();
  }

  @Override
  public String getPluginPos() {
    return mConfig.getPluginPos();
  }

  @Override
  public String getPluginName() {
    return mConfig.getPluginName();
  }

  @Override
  public boolean abortOnError() {
    return mConfig.abortOnError();
  }

  @Override
  public String getValue(final String name) {
    return mConfig.getValue(name);
  }
}
