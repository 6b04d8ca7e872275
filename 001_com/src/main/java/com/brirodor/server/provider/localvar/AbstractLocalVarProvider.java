/*
 * Supplies the parts that the local variable providers share: counters named after the
 * configuration section, a charset for turning stored bytes into strings and back, and a per-key
 * lock. Callers must pair lock and unlock for each key. The set of locked keys is guarded by its
 * own monitor, and waiting threads sleep on that monitor until an unlock wakes them.
 */
package com.brirodor.server.provider.localvar;

import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.performance.PerformanceCounterManager;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the name, counters, charset and the per-key lock shared by the local variable providers.
 */
public abstract class AbstractLocalVarProvider implements LocalVarProvider {

    private static final String DEF_CHARSET = "UTF-8";

    /** The provider's entry and section name. */
    protected final String mSection;
    protected final PerformanceCounter mPerformanceCounterRead;
    protected final PerformanceCounter mPerformanceCounterWrite;
    /** Charset between stored bytes and strings; UTF-8 until setCharset is called. */
    protected Charset mCharset = Charset.forName(DEF_CHARSET);

    /** Keys locked at present. */
    private final Set<String> mLockedKeys = new HashSet<String>();
    /**
     * Only handed out through getLocalVarPropertiesLock; this class never synchronizes on it
     * itself.
     */
    private final Object mLocalVarPropertiesLock = new Object();

    protected AbstractLocalVarProvider(Configuration configuration) throws ConfigurationException {
        mSection = configuration.getName();
        // The counter names put the section between the prefix and .read or .write, so a section
        // "vars" gives com.brirodor.server.provider.vars.read.
        mPerformanceCounterRead = PerformanceCounterManager.getInstance("com.brirodor.server.provider." + mSection + ".read");
        mPerformanceCounterWrite = PerformanceCounterManager.getInstance("com.brirodor.server.provider." + mSection + ".write");
    }

    @Override
    public String getName() {
        return mSection;
    }

    @Override
    public void lock(String key) throws LocalVarException, InterruptedException {
        synchronized (mLockedKeys) {
            // This is a loop rather than an if, because notifyAll wakes every waiter and another
            // thread may take the key first.
            while (mLockedKeys.contains(key)) {
                mLockedKeys.wait();
            }
            mLockedKeys.add(key);
        }
    }

    @Override
    public void unlock(String key) throws LocalVarException {
        synchronized (mLockedKeys) {
            if (!mLockedKeys.remove(key)) {
                throw new LocalVarException("[" + mSection + "] key '" + key + "' is not locked");
            }
            // Wakes all waiters, whatever key they wait for; each one rechecks its own key in
            // lock.
            mLockedKeys.notifyAll();
        }
    }

    @Override
    public Object getLocalVarPropertiesLock() {
        return mLocalVarPropertiesLock;
    }

    /**
     * A null name keeps the default UTF-8.
     */
    protected void setCharset(String charset) throws ConfigurationException {
        try {
            mCharset = Charset.forName(charset == null ? DEF_CHARSET : charset);
        }
        catch (IllegalArgumentException e) {
            // Both an illegal and an unsupported charset name arrive here as
            // IllegalArgumentException and are reported with the section name.
            throw new ConfigurationException("[" + mSection + "] invalid charset: " + charset);
        }
    }

    /**
     * A null passes through both conversions, so a missing value stays null instead of becoming
     * empty.
     */
    protected String bytes2String(byte[] bytes) {
        return bytes == null ? null : new String(bytes, mCharset);
    }

    protected byte[] string2Bytes(String value) {
        return value == null ? null : value.getBytes(mCharset);
    }
}
