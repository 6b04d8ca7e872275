/*
 * Maps a transaction to a Tenant by matching its variable values against lookup tables built from
 * a Multitenancy's match definition. MapperData precomputes, per search order key (a
 * comma-separated list of variable names), the names, a sort position and a table from joined
 * values to tenant id, walking the tenant tree from the host. map takes one MapperData snapshot,
 * tries the search orders in sort order and returns the tenant of the first hit, or getTenant(0)
 * otherwise. update replaces the whole snapshot through the volatile field.
 */
package com.brirodor.server.plugin.tenant;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.Tenant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * transaction mapping to a tenant
 */
class TenantMapper {
    private static final Logger LOG = Logger.getLogger(TenantMapper.class);    
    /**
     * Fallback id passed to getTenant when no search order matches.
     */
    private static final Long HOSTID = Long.valueOf(0L);
    private static final String SEPCHAR = ",";

    private volatile MapperData mMaps;

    TenantMapper(Multitenancy multitenancy) {
        update(multitenancy);
    }

    void update(Multitenancy multitenancy) {
        mMaps = new MapperData(multitenancy);
    }

    Tenant map(Transaction transaction) {
        // default
        Long id = HOSTID;
        
        // Reading the volatile field once keeps one call on a single table set even if update runs
        // concurrently.
        MapperData maps = mMaps;

        final boolean isDebug = LOG.isDebugEnabled();
        final boolean isTrace = LOG.isTraceEnabled();
        final long t0 = isDebug ? System.nanoTime() : 0;

        StringBuilder sb = new StringBuilder();
        for (String searchKey : maps.mSearchSortMap.values()) {
            if (isTrace) {
                LOG.log(LogCode.DBG_TRACE, "TenantMapper: searching [" + searchKey + "]...");
            }

            sb.setLength(0);

            // Null values are skipped rather than joined as empty: with variables "a,b" and only b
            // = "x" the lookup key is "x". Each present variable is marked consumed whether or not
            // a match follows.
            for (String var : maps.mSearchVariableMap.get(searchKey)) {
                Object var_val = transaction.getValue(var);
                if (var_val == null) {
                    continue;
                }

                transaction.setConsumed(var);

                if (sb.length() > 0) {
                    sb.append(SEPCHAR);
                }
                sb.append(var_val.toString());
            }

            if (isTrace) {
                LOG.log(LogCode.DBG_TRACE, "TenantMapper: looking for [" + sb.toString() + "]...");
            }

            // find current search definition and look for matching key
            Map<String, Long> m = maps.mSearchMap.get(searchKey);
            Long i = m == null ? null : m.get(sb.toString());

            // might be HOSTID, 0L
            if (i != null) {                
                // The first matching search order wins; later ones are not tried.
                id = i;                
                break;
            }
        }

        if (isDebug) {
            long t1 = System.nanoTime();
            LOG.log(LogCode.DBG_DEBUG, String.format("TenantMapper: the mapping took %.2f ms", (t1 - t0) / 1000000.0d));
        }

        return maps.mMultitenancy.getTenant(id);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // helper
    ////////////////////////////////////////////////////////////////////////////////

    private static class MapperData {
        /**
         * Search key to a table of joined value strings to tenant id.
         */
        private final Map<String, Map<String, Long>> mSearchMap        = new HashMap<String, Map<String, Long>>();
        /**
         * Sort string to search key, iterated in ascending string order.
         */
        private final SortedMap<String, String>      mSearchSortMap    = new TreeMap<String, String>();
        /**
         * Search key split into its variable names.
         */
        private final Map<String, String[]>          mSearchVariableMap    = new HashMap<String, String[]>();
        private final Multitenancy                   mMultitenancy;

        private MapperData(Multitenancy multitenancy) {
            final boolean isDebug = LOG.isDebugEnabled();
            final long t0 = isDebug ? System.nanoTime() : 0;

            mMultitenancy = multitenancy;
            Multitenancy.MatchDefinition md = multitenancy.getMatchDefinition();
            if (md != null) {
                for (Multitenancy.MatchDefinition.SearchOrder so : md.getSearchOrders()) {
                    mSearchMap.put(so.getKey(), new HashMap<String, Long>());
                    mSearchVariableMap.put(so.getKey(), SysTool.getTokens(so.getKey(), SEPCHAR));
                    // zero-padded sort number keeps the search orders sorted numerically
                    mSearchSortMap.put(SysTool.padZero(false, 10, String.valueOf(so.getSortNo())) + so.getKey(), so.getKey());
                }
                // The tables are filled by walking the tenant tree from the host downward.
                buildSearchMap(md, multitenancy.getHost());
            }

            if (LOG.isDebugEnabled()) {
                long t1 = System.nanoTime();
                LOG.log(LogCode.DBG_DEBUG, String.format("TenantMapper: the initialization took %.2f ms", (t1 - t0) / 1000000.0d));
            }
        }

        private void buildSearchMap(Multitenancy.MatchDefinition md, Tenant tenant) {
            // Each condition with a non-blank value adds its variable name to the table name and
            // its comma-split value as alternatives. Example: country="DE,AT" and channel="web"
            // give table "country,channel" with keys "DE,web" and "AT,web".
            List<Tenant.MatchCondition> mcs = tenant.getMatchConditions();
            if (mcs != null && mcs.size() > 0) {
                StringBuilder sb = new StringBuilder();
                List<String[]> ls = new ArrayList<String[]>();
                for (Tenant.MatchCondition mc : mcs) {
                    String value = SysTool.trim2Null(mc.getValue());

                    // skip empty values
                    if (value == null) {
                        continue;
                    }

                    if (sb.length() > 0) {
                        sb.append(SEPCHAR);
                    }

                    sb.append(md.getVariable(mc.getVariableId()).getName());

                    ls.add(SysTool.getTokens(value, SEPCHAR));
                }

                // entry with no match conditions "everything wildcards" can not be placed in map -> skip
                if (sb.length() > 0) {
                    String mapName = sb.toString();                    
                    Map<String, Long> c = mSearchMap.get(mapName);

                    // The joined variable names, in condition order, must equal a search order
                    // key.
                    assert c != null : "name=" + mapName;

                    int count = ls.size();

                    // prepare all key build combinations
                    String[] keys = null;

                    if (count > 0) {
                        String[] a = ls.get(0);
                        keys = a;

                        for (int i = 1; i < count; i++) {
                            a = ls.get(i);
                            keys = combine(keys, a, SEPCHAR);
                        }

                        for (String key : keys) {
                            // A key already present is overwritten, so a tenant visited later in
                            // the walk replaces an earlier one.
                            c.put(key, tenant.getId());
                        }
                    }
                }
            }

            // Children are processed after their parent, depth first.
            List<Tenant> ts = tenant.getTenants();
            if (ts != null) {
                for (Tenant t : ts) {
                    buildSearchMap(md, t);
                }
            }
        }

        /**
         * combine two arrays containing strings pair-wise with a separator
         *
         * @param a first array
         * @param b second array
         * @param sep the separator
         *
         * @return an array with strings in the form "string-a sep string-b"
         */
        private String[] combine(String[] a, String[] b, String sep) {
            // Cross product of size a.length × b.length, e.g. {"DE","AT"} and {"web"} give
            // {"DE,web","AT,web"}.
            List<String> ls = new ArrayList<String>();
            for (String sa : a) {
                for (String sb : b) {
                    ls.add(sa + sep + sb);
                }
            }

            return ls.toArray(new String[0]);
        }
    }
}
