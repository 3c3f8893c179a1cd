/*
 * A Set that forwards every call to a backing set and, after each mutating call, notifies its
 * java.util.Observable observers. Read calls only delegate. When it wraps another ObservableSet,
 * it takes that set's backing set instead, so both share the same data, but each notifies only its
 * own observers.
 */
package com.belvarex.mobile.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

public class ObservableSet<T2> extends Observable implements Set<T2> {

    protected final Set<T2> set;

    @SuppressWarnings("unchecked")
    public ObservableSet(final Set<T2> set) {
        if (set instanceof ObservableSet<?>) {
            // Unwrapping avoids stacking wrappers, so a change is passed on once rather than going
            // through two layers.
            this.set = ((ObservableSet<T2>) set).set;
        } else {
            this.set = set;
        }
    }

    public boolean add(final T2 object) {
        final boolean result = set.add(object);
        // setChanged comes first because notifyObservers does nothing without it. Observers are
        // told even when add returns false and the set did not change.
        setChanged();
        notifyObservers();
        return result;
    }

    public boolean addAll(final Collection<? extends T2> collection) {
        final boolean result = set.addAll(collection);
        setChanged();
        notifyObservers();
        return result;
    }

    public void clear() {
        set.clear();
        setChanged();
        notifyObservers();
    }

    @SuppressWarnings("unchecked")
    public boolean contains(final Object object) {
        return set.contains(object);
    }

    public boolean containsAll(final Collection<?> collection) {
        return set.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return set.isEmpty();
    }

    @Override
    public Iterator<T2> iterator() {
        // This is the backing set's own iterator, so removing through it sends no notification.
        return set.iterator();
    }

    @SuppressWarnings("unchecked")
    public boolean remove(final Object object) {
        final boolean result = set.remove(object);
        setChanged();
        notifyObservers();
        return result;
    }

    public boolean removeAll(final Collection<?> collection) {
        final boolean result = set.removeAll(collection);
        setChanged();
        notifyObservers();
        return result;
    }

    public boolean retainAll(final Collection<?> collection) {
        final boolean result = set.retainAll(collection);
        setChanged();
        notifyObservers();
        return result;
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
    public <T> T[] toArray(final T[] array) {
        return set.toArray(array);
    }

    @Override
    public String toString() {
        // Prints the elements in array form, for example "[1, 2]".
        return Arrays.toString(toArray());
    }

}
