/*
 * Keeps one process-wide set of providers built from the "Provider" section of a profile, keyed by
 * entry name. startup builds the pool, get and getAll look providers up by id or type, and
 * shutdown terminates them; all are synchronized on the class, and lookups throw ProviderException
 * while no pool is running. Construction resolves each entry's class name through a standard
 * package map and an optional customer package map, and creates providers concurrently.
 * Termination likewise uses one thread per provider.
 */
package com.brirodor.server.provider;

import com.elsatra.common.ResourceManager;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.configuration.ConfigurationParser;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ProviderPool {

    private static final Logger LOG = Logger.getLogger(ProviderPool.class);
    private static final String STANDARD_PACKAGE = "com.brirodor.server.provider.";
    private static final String CUSTOMER_PACKAGE = "com.brirodor.server.customer.%s.provider.";
    /**
     * Null before startup and after shutdown.
     */
    private static ProviderPool mInstance = null;
    private static String mCustomerId = null;
    private final Map<String, Provider> mProviders;

    public static synchronized void startup(Profile profile) throws InterruptedException, ConfigurationException {
        assert (mInstance == null);
        mInstance = new ProviderPool(Configuration.valueOf(profile, "Provider"));
    }

    /**
     * Does nothing when no pool is running; otherwise terminates all providers and clears the
     * instance so startup can run again.
     */
    public static synchronized void shutdown() {
        if (mInstance != null) {
            mInstance.terminate();
            mInstance = null;
        }
    }

    /**
     * Example: a provider stored under "a" whose class is clazz or a subtype is returned; if "a"
     * is absent or its class does not match, ProviderException is thrown, and that check backs the
     * unchecked cast below.
     */
    public static synchronized <T extends Provider> T get(String providerId, Class<T> clazz) throws ProviderException {
        if (mInstance == null) {
            throw new ProviderException(ProviderPool.class.getSimpleName() + " is not running");
        }
        Provider provider = mInstance.getProvider(providerId);
        if (provider == null || !clazz.isAssignableFrom(provider.getClass())) {
            throw new ProviderException(String.format("cannot find %s %s", clazz.getSimpleName(), providerId));
        }
        return (T) provider;
    }

    public static synchronized <T extends Provider> Collection<T> getAll(Class<T> clazz) throws ProviderException {
        if (mInstance == null) {
            throw new ProviderException(ProviderPool.class.getSimpleName() + " is not running");
        }
        return Collections.unmodifiableCollection(mInstance.getProviders(clazz));
    }

    /**
     * Read only by the constructor, so it takes effect only when set before startup; null means
     * only the standard package is searched.
     */
    public static void setCustomerId(String customerId) {
        ProviderPool.mCustomerId = customerId;
    }

    // Creates all configured providers in parallel, one thread per entry.
    @SuppressWarnings({"SuspiciousMethodCalls"})
    private ProviderPool(final Configuration config) throws InterruptedException, ConfigurationException {
        Set<Entry<String, String>> entries = config.getEntries();
        int size = entries.size();
        // Capacity equals the entry count with load factor 1, so the map holds every provider
        // without resizing.
        mProviders = new HashMap<String, Provider>(size, 1f);
        if (size > 0) {
            // Stays true unless every creation thread has been started and joined, so any
            // exception below triggers terminate in the finally block.
            boolean failed = true;
            try {
                final Map<String, String> standardClassNamesByShortNames = ResourceManager.getClassNamesMap(STANDARD_PACKAGE);
                final Map<String, String> alternativeClassNamesByShortNames;
                if (mCustomerId == null) {
                    alternativeClassNamesByShortNames = null;
                } else {
                    // With a customer id of "x", classes are also looked up in
                    // com.brirodor.server.customer.x.provider.
                    alternativeClassNamesByShortNames = ResourceManager.getClassNamesMap(String.format(CUSTOMER_PACKAGE, mCustomerId));
                }
                List<Thread> threads = new ArrayList<Thread>(size);
                for (Entry<String, String> entry : entries) {
                    final String className = SysTool.trim2Null(entry.getValue());
                    // A blank value aborts before any thread starts; terminate then runs on the
                    // still empty map.
                    if (className == null) {
                        throw new ConfigurationException("provider entry '" + entry.getKey() + "' does not have a value");
                    }
                    final String providerName = entry.getKey();
                    threads.add(new Thread() {
                        @Override
                        public void run() {
                            try {
                                Provider provider = createProvider(
                                        config.getProfile(),
                                        providerName,
                                        className,
                                        standardClassNamesByShortNames,
                                        alternativeClassNamesByShortNames);
                                // Creation threads run concurrently and HashMap is not
                                // thread-safe, so each insertion locks the map.
                                synchronized (mProviders) {
                                    mProviders.put(providerName, provider);
                                }
                                LOG.log(LogCode.SRV_0991, providerName);
                            } catch (ConfigurationException ex) {
                                LOG.log(LogCode.SRV_0992, providerName, ex.getMessage());
                            } catch (InterruptedException ex) {
                                LOG.log(LogCode.SRV_0993, providerName);
                            } catch (Throwable ex) {
                                LOG.log(LogCode.SRV_0992, providerName, SysTool.getStackTrace(ex));
                            }
                        }
                    });
                }
                // All threads are built before any starts, so a configuration error in the loop
                // above leaves nothing running.
                for (Thread thread : threads) {
                    thread.start();
                }
                try {
                    for (Thread thread : threads) {
                        thread.join();
                    }
                } catch (InterruptedException ex) {
                    // Each thread is interrupted and then awaited, so no creation thread outlives
                    // the constructor; the rethrown exception makes the finally block terminate
                    // the providers already created.
                    for (Thread thread : threads) {
                        thread.interrupt();
                        thread.join();
                    }
                    throw ex;
                }
                failed = false;
            } finally {
                if (failed) {
                    terminate();
                }
            }
        }
    }

    /**
     * Terminates every provider in parallel, one named thread each, waits for all, then empties
     * the map; a provider whose terminate throws is logged and does not stop the others.
     */
    private void terminate() {
        Thread[] threads = new Thread[mProviders.values().size()];
        int i = 0;
        for (Entry<String, Provider> entry : mProviders.entrySet()) {
            final String providerName = entry.getKey();
            final Provider provider = entry.getValue();
            Thread thread = new Thread("[ProviderPool] Terminator (" + providerName + ")") {
                @Override
                public void run() {
                    try {
                        LOG.log(LogCode.SRV_0994, providerName);
                        provider.terminate();
                        LOG.log(LogCode.SRV_0995, providerName);
                    } catch (Throwable ex) {
                        LOG.log(LogCode.SRV_0996, providerName, SysTool.getStackTrace(ex));
                    }
                }
            };
            thread.start();
            threads[i++] = thread;
        }
        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException ex) {
            // On interruption while waiting, the map is not cleared and the interruption surfaces
            // as an unchecked exception.
            throw new RuntimeException(ex);
        }
        mProviders.clear();
    }

    private static Provider createProvider(
        Profile profile,
        String entryName,
        String className,
        Map<String, String> standardClassNamesByShortNames,
        Map<String, String> alternativeClassNamesByShortNames) throws ConfigurationException, InterruptedException {
        // If the parsed object is not a Provider, the ClassCastException is caught and logged by
        // the creation thread's Throwable handler.
        return
            (Provider) ConfigurationParser.parse(
                profile,
                entryName,
                className,
                standardClassNamesByShortNames,
                alternativeClassNamesByShortNames);
    }

    private Provider getProvider(String providerId) {
        return mProviders.get(providerId);
    }

    /**
     * Builds a fresh list of every provider whose class is clazz or a subtype, which getAll wraps
     * read-only; passing Provider.class returns them all.
     */
    private <T extends Provider> Collection<T> getProviders(Class<T> clazz) {
        Collection<T> providers = new ArrayList<T>();
        for (Provider provider : mProviders.values()) {
            if (clazz.isAssignableFrom(provider.getClass())) {
                providers.add((T) provider);
            }
        }
        return providers;
    }
}
