/*
 * Wraps a caller-supplied list and passes every call on to it, without copying it. Each mutating
 * method calls dirty() first and then delegates, while reads return the list's own answers. Views
 * handed out by iterator, listIterator and subList also belong to the wrapped list. Changes made
 * through those views, or directly on the list that was passed in, are never marked dirty.
 */
package com.belvarex.mobile.model;

import com.dratanex.core.DirtyableCoreObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A state object that is a List: it delegates to the given list and marks itself dirty on every
 * change made through it, so AppState.sync() stores it again.
 */
public class DirtyableCoreList<T> extends DirtyableCoreObject implements List<T> {

    /**
     * This list is shared with whoever passed it in, so changes made on it there do not call
     * dirty().
     */
    protected final List<T> list;

    /**
     * The list is not checked for null, so a null list fails only when the first method uses it.
     */
    public DirtyableCoreList(final List<T> list) {
        this.list = list;
    }

    @Override
    public boolean add(final T object) {
        // dirty() runs before the list is changed, so a call that throws, such as add on an
        // unmodifiable list, still marks the object dirty. A call that changes nothing is also
        // marked.
        dirty();
        return list.add(object);
    }

    @Override
    public void add(final int index, final T object) {
        dirty();
        list.add(index, object);
    }

    @Override
    public boolean addAll(final Collection<? extends T> collection) {
        dirty();
        return list.addAll(collection);
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends T> collection) {
        dirty();
        return list.addAll(index, collection);
    }

    @Override
    public void clear() {
        dirty();
        list.clear();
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
     * Removing through this iterator does not mark the list dirty.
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
        // A ListIterator's add, set and remove change the wrapped list directly and do not call
        // dirty().
        return list.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(final int index) {
        // Changes made through this iterator also bypass dirty(), the same as with listIterator().
        return list.listIterator(index);
    }

    @Override
    public T remove(final int index) {
        dirty();
        return list.remove(index);
    }

    @Override
    public boolean remove(final Object object) {
        dirty();
        // Removing an object that is not present returns false, but the list is still marked
        // dirty.
        return list.remove(object);
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        dirty();
        return list.removeAll(collection);
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        dirty();
        return list.retainAll(collection);
    }

    @Override
    public T set(final int index, final T object) {
        dirty();
        return list.set(index, object);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public List<T> subList(final int start, final int end) {
        // The sublist is a view backed by the wrapped list, so clearing or setting elements
        // through it changes the state without marking it dirty.
        return list.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T1> T1[] toArray(final T1[] array) {
        // T1 is a separate type parameter because the caller's array may have a different element
        // type than T, as List.toArray requires.
        return list.toArray(array);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
