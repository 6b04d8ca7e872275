package com.brirodor.server.logging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This is a collection of properties of one message object.
 */
public class LogMessageProperties implements Iterable<LogMessageProperty> {
	/**
	 * Optional simple properties of the message object.
	 */
	private final Map<String, Object> mMap;

	/**
	 * Optional complex properties of the message object.
	 */
	private List<LogMessageProperty> mList;

	/**
	 * Constructor: Use this constructor if all message properties are held in a {@link Map} object.
	 * 
	 * @param map
	 *            The message properties.
	 */
	public LogMessageProperties(final Map<String, Object> map) {
		// The map is kept by reference, so later changes to it show up during iteration. A null
		// map behaves as empty.
		mMap = map;
	}

	/**
	 * Constructor: Use this constructor if the message properties are added one by one.
	 * 
	 * @param initialCapacity
	 *            The initial capacity of the underlying message property list.
	 */
	public LogMessageProperties(final int initialCapacity) {
		mMap = null;
		mList = new ArrayList<LogMessageProperty>(initialCapacity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<LogMessageProperty> iterator() {
		// Map entries come first, then list entries. Both can be present when add is called after
		// the map constructor.
		return new LogMessagePropertiesIterator(mMap == null ? null : mMap.entrySet().iterator(),
				mList == null ? null : mList.iterator());
	}

	/**
	 * Add one complex property to the message.
	 * 
	 * @param property
	 *            The complex (named) property.
	 */
	public void add(final LogMessageProperty property) {
		// The list is created on first add with capacity 1 when the map constructor was used.
		if (mList == null) {
			mList = new ArrayList<LogMessageProperty>(1);
		}
		mList.add(property);
	}

	/*
	 * Some internal classes.
	 */

	/**
	 * Iterates all message properties, first those of the map, then those of the list.
	 */
	private static class LogMessagePropertiesIterator implements Iterator<LogMessageProperty> {
		/**
		 * The map iterator.
		 */
		private final Iterator<Map.Entry<String, Object>> mMapIterator;

		/**
		 * The complex properties list iterator.
		 */
		private final Iterator<LogMessageProperty> mListIterator;

		/**
		 * Constructor.
		 * 
		 * @param mapIterator
		 *            The map iterator.
		 * @param listIterator
		 *            The complex properties list iterator.
		 */
		private LogMessagePropertiesIterator(final Iterator<Map.Entry<String, Object>> mapIterator,
				final Iterator<LogMessageProperty> listIterator) {
			mMapIterator = mapIterator;
			mListIterator = listIterator;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasNext() {
			// There are more elements as long as either source still has items.
			return (mMapIterator != null && mMapIterator.hasNext())
					|| (mListIterator != null && mListIterator.hasNext());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public LogMessageProperty next() {
			if (mMapIterator != null && mMapIterator.hasNext()) {
				Map.Entry<String, Object> next = mMapIterator.next();
				// Each map entry is wrapped in a new LogMessageProperty that carries only the
				// "name" attribute, so each iteration yields fresh objects.
				return new LogMessageProperty(next.getKey(), next.getValue());
			}
			// With no list and an exhausted map, this follows the Iterator contract. An empty list
			// iterator throws on its own.
			if (mListIterator == null) {
				throw new NoSuchElementException();
			}
			return mListIterator.next();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void remove() throws UnsupportedOperationException {
			// Properties cannot be removed while iterating.
			throw new UnsupportedOperationException();
		}
	}
}
