package com.brirodor.server.plugin.localvar;

import java.util.List;

/**
 * <p>
 * This interface is implemented by {@link LocalVarPlugin}s that execute read/write operations.
 * </p>
 */
public interface LocalVarPluginReadWrite
{
    /**
     * @return the local variable providers read/written by this plugin
     */
    List<String> getReadWriteProviders();
}
