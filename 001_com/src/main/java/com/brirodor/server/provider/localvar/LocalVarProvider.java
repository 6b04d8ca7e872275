package com.brirodor.server.provider.localvar;

import com.brirodor.server.provider.Provider;

/**
 * Stores one local variable value per key, lasting across transactions.
 */
public interface LocalVarProvider extends Provider {

    /**
     * @return the provider's entry name in the [Provider] section
     */
    String getName();

    String get(String key) throws LocalVarException, InterruptedException;

    byte[] getBytes(String key) throws LocalVarException, InterruptedException;

    /**
     * A null value removes the key.
     */
    void put(String key, String value) throws LocalVarException, InterruptedException;

    void putBytes(String key, byte[] value) throws LocalVarException, InterruptedException;

    /**
     * Blocks until no other holder has the key locked.
     */
    void lock(String key) throws LocalVarException, InterruptedException;

    void unlock(String key) throws LocalVarException;

    String getLocalVarProperties();

    void setLocalVarProperties(String properties);

    /**
     * Guards reading, checking and setting the local variable properties as one step.
     */
    Object getLocalVarPropertiesLock();

    int size() throws InterruptedException;
}
