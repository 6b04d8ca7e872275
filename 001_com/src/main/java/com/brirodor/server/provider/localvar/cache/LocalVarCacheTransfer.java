package com.brirodor.server.provider.localvar.cache;

import com.brirodor.server.provider.localvar.LocalVarException;

/**
 * Callback interface for transferring the local variable cache.
 */
public interface LocalVarCacheTransfer {

	/**
	 * Transfer a local variable entry.
	 * @param pLocalVar a {@link LocalVarObject} object.
	 * @param pData the local variable data.
	 * @param pTime the time of the local variable.
	 * @throws LocalVarException if local variable read attempts failed.
	 * @throws InterruptedException if another thread has interrupted the current thread or the current operation has been interrupted.
	 */
	void transferLocalVar(LocalVarObject pLocalVar, byte[] pData, long pTime) throws LocalVarException, InterruptedException;

	/**
	 * Transfer the cache properties.
	 * @param pProps cache properties.
	 */
	void transferProperties(String pProps);

	/**
	 * Transfer complete -- signals that all {@link #transferLocalVar(LocalVarObject, byte[], long)} and the
	 * {@link #transferProperties(String)} method has been called.
	 */
	void transferComplete();
}
