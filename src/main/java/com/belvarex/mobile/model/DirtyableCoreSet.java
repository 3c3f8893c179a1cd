package com.belvarex.mobile.model;

import com.dratanex.core.DirtyableCoreObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A state object that is a Set: it delegates to the given set and marks itself dirty on every
 * change made through it, so AppState.sync() stores it again.
 */
public class DirtyableCoreSet<T> extends DirtyableCoreObject implements Set<T> {

    protected final Set<T> set;

    public DirtyableCoreSet(final Set<T> set) {
        this.set = set;
    }

    @Override
    public boolean add(final T object) {
        dirty();
        return set.add(object);
    }

    @Override
    public boolean addAll(final Collection<? extends T> collection) {
        dirty();
        return set.addAll(collection);
    }

    @Override
    public void clear() {
        dirty();
        set.clear();
    }

    @Override
    public boolean contains(final Object object) {
        return set.contains(object);
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        return set.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return set.isEmpty();
    }

    /**
     * Removing through this iterator does not mark the set dirty.
     */
    @Override
    public Iterator<T> iterator() {
        return set.iterator();
    }

    @Override
    public boolean remove(final Object object) {
        dirty();
        return set.remove(object);
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        dirty();
        return set.removeAll(collection);
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        dirty();
        return set.retainAll(collection);
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public Object[] toArray() {
        return set.toArray();
    }

    @Override
    public <T1> T1[] toArray(final T1[] array) {
        return set.toArray(array);
    }

    @Override
    public String toString() {
        return set.toString();
    }
}
