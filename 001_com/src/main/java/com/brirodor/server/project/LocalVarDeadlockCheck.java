/*
 * Builds a graph of lock orders between LocalVar read-write providers across all server projects,
 * reports orders that contradict each other, and later checks providers locked dynamically by
 * macros against that graph. newInstance walks each project's plugins, records which providers
 * each project locks, and records that an earlier provider's lock surrounds a later one's,
 * including providers of nested plugins. Each new direct order is also joined with stored orders
 * into two-step chains, so that indirect reversals show up. The warnings gathered this way are
 * logged at the end of newInstance. check reads and extends the same order map at run time.
 */
package com.brirodor.server.project;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginComposite;
import com.brirodor.server.plugin.localvar.LocalVarPluginReadWrite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Checks lock orders that involve LocalVar plugins.
 */
class LocalVarDeadlockCheck {
    private static final Logger LOG
            = Logger.getLogger(LocalVarDeadlockCheck.class);

    /**
     * A direct order seen in one or more projects. Project names sit in a TreeSet, so the logged
     * list is sorted and has no duplicates, and addToMap merges further projects into it.
     */
    private static class SimpleOrder extends Order {
        private final Set<String> mProjectNames;

        private SimpleOrder(String before, String after, String projectName) {
            super(before, after, 1);
            mProjectNames = new TreeSet<String>();
            mProjectNames.add(projectName);
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(mBefore);
            result.append("'s lock surrounds ");
            result.append(mAfter);
            result.append("'s lock");
            result.append(" in server project");
            // Pluralises the word when names were merged, e.g. "in server projects [a, b]".
            if (mProjectNames.size() > 1) {
                result.append('s');
            }
            result.append(' ');
            result.append(mProjectNames);
            return result.toString();
        }
    }

    /**
     * A chain of two orders. For example, A before B plus B before C gives A before C with length
     * 2, printed as both parts joined by a comma.
     */
    private static class CompositeOrder extends Order {
        private final Order mOrder1;
        private final Order mOrder2;

        /**
         * Callers must ensure:
         * order1.after.equals(order2.before)
         */
        private CompositeOrder(Order order1, Order order2) {
            super(order1.mBefore, order2.mAfter,
                order1.mLength + order2.mLength);
            mOrder1 = order1;
            mOrder2 = order2;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(mOrder1);
            result.append(", ");
            result.append(mOrder2);
            return result.toString();
        }
    }

    /**
     * Two-level index keyed by before, then by after, holding one Order per pair; put replaces
     * whatever was stored for that pair. The methods synchronize on the map object itself, which
     * lets check hold the same monitor across a get and a put.
     */
    private static class OrderMap {
        private final Map<String, Map<String, Order>> mInternalMap
                = new HashMap<String, Map<String, Order>>();

        private synchronized void put(Order order) {
            Map<String, Order> subMap = mInternalMap.get(order.mBefore);
            if (subMap == null) {
                subMap = new HashMap<String, Order>();
                mInternalMap.put(order.mBefore, subMap);
            }
            subMap.put(order.mAfter, order);
        }

        private synchronized Order get(String before, String after) {
            Order result = null;
            Map<String, Order> subMap = mInternalMap.get(before);
            if (subMap != null) {
                result = subMap.get(after);
            }
            return result;
        }

        /**
         * Copies into a fresh list, so callers can iterate while add keeps inserting into the map.
         */
        private synchronized List<Order> getAll() {
            List<Order> result = new ArrayList<Order>();
            for (Map<String, Order> subMap : mInternalMap.values()) {
                for (Order order : subMap.values()) {
                    result.add(order);
                }
            }
            return result;
        }

        /**
         * @return orders starting with before
         */
        private synchronized List<Order> getOrders(String before) {
            List<Order> result = new ArrayList<Order>();
            Map<String, Order> subMap = mInternalMap.get(before);
            if (subMap != null) {
                for (Order order : subMap.values()) {
                    result.add(order);
                }
            }
            return result;
        }

        /**
         * @return orders ending with after
         */
        private synchronized List<Order> getReverseOrders(String after) {
            // Must scan every before entry, because the index is keyed by before first.
            List<Order> result = new ArrayList<Order>();
            for (Map<String, Order> subMap : mInternalMap.values()) {
                Order order = subMap.get(after);
                if (order != null) {
                    result.add(order);
                }
            }
            return result;
        }
    }

    private static abstract class Order {
        protected final String mBefore;
        protected final String mAfter;
        /**
         * The number of direct orders in the chain; addToMap keeps the shortest chain for each
         * pair.
         */
        private final int mLength;

        private Order(String before, String after, int length) {
            mBefore = before;
            mAfter = after;
            mLength = length;
        }
    }

    // project names mapped to provider names
    private final Map<String, Set<String>> mProjectLockedProviders
            = new HashMap<String, Set<String>>();

    /**
     * Accepted orders, consulted for reversals by both newInstance and check.
     */
    private final OrderMap mOrderMap = new OrderMap();
    /**
     * Rejected orders (self-orders, and orders whose reverse was already accepted), kept for
     * logging at the end of newInstance.
     */
    private final OrderMap mWarnings = new OrderMap();

    private LocalVarDeadlockCheck() {}

    static LocalVarDeadlockCheck newInstance(
            Map<String, ServerProject> nameProjectMap) {

        LocalVarDeadlockCheck result = new LocalVarDeadlockCheck();

        for (ServerProject project : nameProjectMap.values()) {
            String projectName = project.getName();
            for (Plugin<?> plugin : project.getPlugins()) {
                if (plugin instanceof LocalVarPluginReadWrite) {
                    LocalVarPluginReadWrite lvPlugin
                            = (LocalVarPluginReadWrite)plugin;
                    // The list order within one plugin is taken as lock order, so providers [X, Y,
                    // Z] yield X before Y, X before Z and Y before Z. Each provider is also
                    // registered as locked by this project.
                    List<String> pNames = lvPlugin.getReadWriteProviders();
                    int size = pNames.size();
                    for (int i = 0; i < size; ++i) {
                        result.register(pNames.get(i), projectName);
                        for (int j = i + 1; j < size; ++j) {
                            result.add(pNames.get(i), pNames.get(j), projectName);
                        }
                    }

                    // A composite's own providers are ordered before every provider that its
                    // internal plugins lock, including plugins reached through nested project
                    // models.
                    if (plugin instanceof PluginComposite) {
                        // check internal plugins
                        Set<String> iProviders =
                                getInternalProviders(((PluginComposite)plugin).getPlugins());
                        for (String iProv : iProviders) {
                            result.register(iProv, projectName);
                            for (String prov : pNames) {
                                // prov before iProv
                                result.add(prov, iProv, projectName);
                            }
                        }
                    }
                }
            }
        }

        // log issues
        for (Order order : result.mWarnings.getAll()) {
            // A self-order arises when a provider is ordered against itself, e.g. a provider
            // listed both by a composite and by one of its internal plugins. Other warnings are
            // logged together with the accepted reverse order they contradict.
            if (order.mBefore.equals(order.mAfter)) {
                LOG.log(LogCode.SRV_0821, order.mBefore, order);
            }
            else {
                LOG.log(LogCode.SRV_0822, order.mBefore,
                    order.mAfter, order, result.mOrderMap.get(order.mAfter, order.mBefore));
            }
        }

        return result;
    }

    /**
     * Pairs each provider the macro locks with each provider registered for the project, recording
     * the macro's provider before the plugin's. A shared provider is logged and skipped. An
     * accepted reverse order is logged as a deadlock, and the new order is not stored. Otherwise
     * the pair is stored under the macro's name. Projects without registered providers are not
     * checked, and no chains are built here.
     */
    void check(String plugContext,
               Set<String> readWriteProviders,
               String macroName,
               ServerProject project) {

        if (readWriteProviders.size() > 0) {

            final String projectName = project.getName();
            final Set<String> pluginProviders = mProjectLockedProviders.get(projectName);
            if (pluginProviders != null) {
                final String lockName = macroName + " (dynamic)";
                for (String pProv : readWriteProviders) {
                    for (String plugProv : pluginProviders) {
                        if (pProv.equals(plugProv)) {
                            LOG.log(LogCode.SRV_0823,
                                plugContext,
                                projectName,
                                pProv,
                                new SimpleOrder(pProv, plugProv, lockName));
                            continue;
                        }
                        // check for reversal
                        final Order reversed;
                        // Holding the map's monitor makes the reversal lookup and the put a single
                        // step, so two concurrent calls cannot store opposite orders for the same
                        // pair.
                        synchronized (mOrderMap) {
                            reversed = mOrderMap.get(plugProv, pProv);
                            // add order from provider lock to plugin lock
                            if (reversed == null
                                    && mOrderMap.get(pProv, plugProv) == null) {
                                mOrderMap.put(
                                    new SimpleOrder(pProv, plugProv, lockName));
                            }
                        }
                        if (reversed != null) {
                            // log error; deadlock found
                            // we keep the old order and don't add new order
                            LOG.log(LogCode.SRV_0824,
                                plugContext,
                                projectName,
                                pProv,
                                plugProv,
                                new SimpleOrder(pProv, plugProv, lockName),
                                reversed);
                        }
                    }
                }
            }
        }
    }

    private void register(String provider, String project) {
        Set<String> lockedProviders = mProjectLockedProviders.get(project);
        if (lockedProviders == null) {
            lockedProviders = new HashSet<String>();
            mProjectLockedProviders.put(project, lockedProviders);
        }
        lockedProviders.add(provider);
    }

    /**
     * Stores a direct order and, only if it is new, joins it with accepted orders ending at before
     * and starting at after. For example, with A before B stored, adding B before C also tries A
     * before C (length 2), which becomes a warning if C before A was accepted. The composites go
     * through add(Order) and are not extended further.
     */
    private void add(String before, String after, String project) {
        final SimpleOrder order1 = new SimpleOrder(before, after, project);
        if (!add(order1)) {
            return;
        }
        // new order; find transitive contradictions
        for (Order order0 : mOrderMap.getReverseOrders(before)) {
            final Order order2 = new CompositeOrder(order0, order1);
            add(order2);
        }
        for (Order order3 : mOrderMap.getOrders(after)) {
            final Order order2 = new CompositeOrder(order1, order3);
            add(order2);
        }
    }

    /**
     * Returns true only when the order entered mOrderMap; a false result stops add from building
     * composites.
     */
    private boolean add(Order order) {

        if (order.mBefore.equals(order.mAfter)) {
            addToMap(mWarnings, order);
            return false;
        }

        if (mOrderMap.get(order.mAfter, order.mBefore) == null) {
            return addToMap(mOrderMap, order);
        }

        addToMap(mWarnings, order);
        return false;
    }

    private boolean addToMap(OrderMap map, Order order) {
        Order previous = map.get(order.mBefore, order.mAfter);
        // A stored order that is not longer than the new one is kept. When the new order is
        // direct, the stored one also has length 1, so both casts hold and their project names are
        // merged.
        if (previous == null || previous.mLength > order.mLength) {
            map.put(order);
            return true;
        }
        if (order.mLength == 1) {
            // add project names
            ((SimpleOrder)previous).mProjectNames.addAll(
                    ((SimpleOrder)order).mProjectNames);
        }
        return false;
    }

    /**
     * Gathers providers of LocalVar plugins in the list, descending into the static project model
     * of each project consumer; a null model contributes nothing.
     */
    private static Set<String> getInternalProviders(List<Plugin<?>> internalPlugs) {
        Set<String> result = new HashSet<String>();

        for (Plugin<?> plug : internalPlugs) {
            if (plug instanceof LocalVarPluginReadWrite) {
                result.addAll(((LocalVarPluginReadWrite)plug).getReadWriteProviders());
            }
            else if (plug instanceof ServerProjectConsumer) {
                ServerProject p = ((ServerProjectConsumer)plug).getStaticServerProjectModel();
                if (p != null) {
                    result.addAll(getInternalProviders(p.getPlugins()));
                }
            }
        }
        return result;
    }
}
