/*
 * A dirty-tracking set built on an ObservableSet, which getObservable hands back so that observers
 * can register on it.
 */
package com.belvarex.mobile.model;

public class DirtyableObservableCoreSet<T> extends DirtyableCoreSet<T> {

    public DirtyableObservableCoreSet(ObservableSet<T> set) {
        super(set);
    }

    public ObservableSet<T> getObservable() {
        return (ObservableSet<T>) set;
    }

}
