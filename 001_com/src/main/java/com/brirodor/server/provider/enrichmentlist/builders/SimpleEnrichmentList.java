package com.brirodor.server.provider.enrichmentlist.builders;

import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.server.provider.enrichmentlist.core.MultipleKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SimpleEnrichmentList extends AbstractCompositeEnrichmentList<Map<Comparable<?>, EnrichmentList>> {

	SimpleEnrichmentList(final int size) {
		// Sized exactly with load factor 1 so the expected entries fit without rehashing. A size
		// of zero or less uses the default HashMap capacity.
		super(size > 0 ? new HashMap<Comparable<?>, EnrichmentList>(size, 1f) : new HashMap<Comparable<?>, EnrichmentList>());
	}

	@Override
	public String[] get(final Key key) {
		if (key == null)
			return null;
		final Key subKey = key.getChild();
		final EnrichmentList child;
		if (key instanceof MultipleKey)
			//this is a lookup against a generic trailing/leading builder so that
			//we actually return any list matching any of the leading/trailing values
			child = getChild(((MultipleKey) key).getValues());
		else
			child = mMap.get(key.getValue());
		String[] value = child == null ? null : child.get(subKey);
		// Falls back to the entry stored without a value for this layer when no keyed child
		// matches.
		if (value == null && mNullKeyList != null)
			value = mNullKeyList.get(subKey);
		return value;
	}

	/**
	 * Retrieves the lists matching the given keys and returns them as an
	 * {@link EnrichmentListCollection}, or null if none of the keys matches.
	 *
	 * @param keys the keys to look up.
	 * @return the requested lists' contents.
	 */
	private EnrichmentList getChild(final Comparable<?>[] keys) {
		// Matching lists keep the order of the given keys.
		final List<EnrichmentList> ret = new ArrayList<EnrichmentList>(keys.length);
		for (final Comparable<?> key : keys) {
			final EnrichmentList l = mMap.get(key);
			if (l != null)
				ret.add(l);
		}
		// Returns null rather than an empty collection so that get still falls back to the
		// null-key list.
		return ret.isEmpty() ? null : new EnrichmentListCollection(ret);
	}

}
