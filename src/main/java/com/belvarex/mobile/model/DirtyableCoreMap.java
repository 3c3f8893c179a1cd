package com.belvarex.mobile.model;

import com.dratanex.core.DirtyableCoreObject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A state object that is a Map: it delegates to the given map and marks itself dirty on every
 * change made through it, so AppState.sync() stores it again.
 */
public class DirtyableCoreMap<K, V> extends DirtyableCoreObject implements Map<K, V> {

    protected final Map<K, V> map;

    public DirtyableCoreMap(final Map<K, V> map) {
        this.map = map;
    }

    @Override
    public void clear() {
        dirty();
        map.clear();
    }

    @Override
    public boolean containsKey(final Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return map.containsValue(value);
    }

    /**
     * Changes made through this view do not mark the map dirty.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public V get(final Object key) {
        return map.get(key);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public V put(final K key, final V value) {
        dirty();
        return map.put(key, value);
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> other) {
        dirty();
        map.putAll(other);
    }

    @Override
    public V remove(final Object key) {
        dirty();
        return map.remove(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
