package com.dratanex.util;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtil {

    public interface Predicate<T> {
        boolean apply(T type);
    }

    /**
     * The items the predicate accepts, in iteration order, as a new list, so the source may be
     * changed while the result is walked.
     */
    public static <T> Collection<T> filter(Collection<T> items, Predicate<? super T> predicate) {
        Collection<T> result = new ArrayList<T>();
        for (T item : items) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The first item the predicate accepts, or null.
     */
    public static <T> T filterFirst(Collection<T> items, Predicate<? super T> predicate) {
        for (T item : items) {
            if (predicate.apply(item)) {
                return item;
            }
        }
        return null;
    }
}
