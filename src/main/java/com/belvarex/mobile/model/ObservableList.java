/*
 * Wraps a given list as a java.util.Observable, so that list changes can be watched. Each mutating
 * method first delegates to the list, keeps the result, then calls changed(), and only then
 * returns. Observers therefore run after the change and see the new contents. If the delegated
 * call throws, no one is notified. Observers get no argument describing the change, so they must
 * read the list again. Notification happens even when a call reports that nothing changed.
 */
package com.belvarex.mobile.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

/**
 * A List wrapper that notifies observers after every mutating call. The List counterpart of
 * ObservableSet.
 */
public class ObservableList<T> extends Observable implements List<T> {

    /**
     * The list is held without being copied, so changes made directly on it by its owner do not
     * notify anyone.
     */
    protected final List<T> list;

    public ObservableList(final List<T> list) {
        this.list = list;
    }

    /**
     * notifyObservers does nothing unless the changed flag is set, so setChanged must come first.
     * notifyObservers then clears the flag and calls each observer's update with a null argument.
     */
    private void changed() {
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean add(final T object) {
        // The result is kept because changed() has to run before the method returns. Observers
        // already see the added element when they are called.
        final boolean result = list.add(object);
        changed();
        return result;
    }

    @Override
    public void add(final int index, final T object) {
        list.add(index, object);
        changed();
    }

    @Override
    public boolean addAll(final Collection<? extends T> collection) {
        final boolean result = list.addAll(collection);
        // Adding an empty collection returns false, but observers are still notified.
        changed();
        return result;
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends T> collection) {
        final boolean result = list.addAll(index, collection);
        changed();
        return result;
    }

    @Override
    public void clear() {
        list.clear();
        // Observers are notified after clearing, even if the list was already empty.
        changed();
    }

    @Override
    public boolean contains(final Object object) {
        return list.contains(object);
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        return list.containsAll(collection);
    }

    @Override
    public T get(final int index) {
        return list.get(index);
    }

    @Override
    public int indexOf(final Object object) {
        return list.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * Removing through this iterator changes the list without notifying observers.
     */
    @Override
    public Iterator<T> iterator() {
        return list.iterator();
    }

    @Override
    public int lastIndexOf(final Object object) {
        return list.lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        // Add, set and remove on this iterator change the list without notifying observers.
        return list.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(final int index) {
        // Changes made through this iterator do not notify observers, the same as with
        // listIterator().
        return list.listIterator(index);
    }

    @Override
    public T remove(final int index) {
        final T result = list.remove(index);
        changed();
        return result;
    }

    @Override
    public boolean remove(final Object object) {
        // Removing an object that is absent returns false, yet a notification is still sent.
        final boolean result = list.remove(object);
        changed();
        return result;
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        final boolean result = list.removeAll(collection);
        changed();
        return result;
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        final boolean result = list.retainAll(collection);
        changed();
        return result;
    }

    @Override
    public T set(final int index, final T object) {
        final T result = list.set(index, object);
        changed();
        return result;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public List<T> subList(final int start, final int end) {
        // The returned view is backed by the list, so changes made through it reach the list
        // without any notification.
        return list.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T1> T1[] toArray(final T1[] array) {
        return list.toArray(array);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
