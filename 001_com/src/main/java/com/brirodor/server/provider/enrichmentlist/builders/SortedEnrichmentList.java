/*
 * Keeps child lists in a TreeMap keyed by this layer's value and looks them up by exact value. If
 * the value is null, if there is no entry, or if the child yields null, the lookup falls back to
 * the null-key list with the child key.
 */
package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;
import com.brirodor.server.provider.enrichmentlist.core.Key;

import java.util.TreeMap;

class SortedEnrichmentList extends AbstractCompositeEnrichmentList<TreeMap<Comparable<?>, EnrichmentList>> {

	SortedEnrichmentList() {
		super(new TreeMap<Comparable<?>, EnrichmentList>());
	}

	@Override
	public String[] get(Key key) {
		if (key == null)
			return null;
		final Comparable<?> value = key.getValue();
		final Key subKey = key.getChild();
		// A null value skips the map, because a naturally ordered TreeMap rejects null keys.
		final EnrichmentList child = value == null ? null : mMap.get(value);
		String[] ret = child == null ? null : child.get(subKey);
		if (ret == null && mNullKeyList != null)
			ret = mNullKeyList.get(subKey);
		return ret;
	}

}
