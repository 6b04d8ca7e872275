/*
 * Read-only Map holding exactly one key and value, either of which may be null. Lookups match the
 * single key with equals, and the key, value and entry views are one-element sets built on each
 * call. Every mutator, and remove on a view's iterator, throws UnsupportedOperationException.
 */
package com.brirodor.shared.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class UnmodifiableSingleObjectMap<K, V> implements Map<K, V> {

  private final K mKey;
  private final V mValue;

  public UnmodifiableSingleObjectMap(final K pKey, final V pValue) {
    mKey = pKey;
    mValue = pValue;
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public boolean containsKey(final Object pKey) {
    // A null pKey matches only a null key.
    return pKey == null ? mKey == null : pKey.equals(mKey);
  }

  @Override
  public boolean containsValue(final Object pValue) {
    return pValue == null ? mValue == null : pValue.equals(mValue);
  }

  @Override
  public V get(final Object pKey) {

    if (pKey == null) {
      // A null result is ambiguous when the stored value is null, as with any Map.
      return mKey == null ? mValue : null;
    }

    return pKey.equals(mKey) ? mValue : null;
  }

  @Override
  public Set<K> keySet() {
    return new UnmodifiableSingleObjectSet<K>(mKey);
  }

  @Override
  public Collection<V> values() {
    return new UnmodifiableSingleObjectSet<V>(mValue);
  }

  @Override
  public Set<java.util.Map.Entry<K, V>> entrySet() {
    return new UnmodifiableSingleObjectSet<java.util.Map.Entry<K, V>>(new SimpleEntry<K, V>(mKey,
        mValue));
  }

  @Override
  public boolean equals(final Object pObject) {
    if (pObject == this) {
      return true;
    }
    if (!(pObject instanceof Map)) {
      return false;
    }
    final Map<?, ?> other = (Map<?, ?>) pObject;
    if (other.size() != 1) {
      return false;
    }
    try {
      final Object otherValue = other.get(mKey);
      return mValue == null ? otherValue == null && other.containsKey(mKey)
          : mValue.equals(otherValue);
    } catch (final ClassCastException e) {
      return false;
    } catch (final NullPointerException e) {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Key hash xor value hash is the Map.Entry hash, which for a one-entry map is also the Map
    // hash, so it agrees with equal maps of other classes.
    return (mKey == null ? 0 : mKey.hashCode()) ^ (mValue == null ? 0 : mValue.hashCode());
  }

  @Override
  public V put(final K pKey, final V pValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public V remove(final Object pKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(final Map<? extends K, ? extends V> pM) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  /**
   * AbstractSet supplies contains, equals and hashCode by iterating; add throws
   * UnsupportedOperationException.
   */
  private static class UnmodifiableSingleObjectSet<K> extends AbstractSet<K> {

    private final K mKey;

    private UnmodifiableSingleObjectSet(final K pKey) {
      mKey = pKey;
    }

    @Override
    public Iterator<K> iterator() {
      return new UnmodifiableSingleObjectSetIterator<K>(mKey);
    }

    @Override
    public int size() {
      return 1;
    }
  }

  private static class UnmodifiableSingleObjectSetIterator<K> implements Iterator<K> {

    private final K mKey;

    /**
     * Cleared after the single element is returned, so each iterator yields it once.
     */
    private boolean mHasNext = true;

    private UnmodifiableSingleObjectSetIterator(final K pKey) {
      mKey = pKey;
    }

    @Override
    public boolean hasNext() {
      return mHasNext;
    }

    @Override
    public K next() throws NoSuchElementException {

      if (!mHasNext) {
        throw new NoSuchElementException();
      }

      mHasNext = false;

      return mKey;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Read-only entry returned by entrySet; setValue throws.
   */
  private static class SimpleEntry<K, V> implements Map.Entry<K, V> {

    private final K mKey;
    private final V mValue;

    private SimpleEntry(final K pKey, final V pValue) {
      mKey = pKey;
      mValue = pValue;
    }

    @Override
    public K getKey() {
      return mKey;
    }

    @Override
    public V getValue() {
      return mValue;
    }

    @Override
    public V setValue(final V pValue) {
      throw new UnsupportedOperationException();
    }
  }
}
