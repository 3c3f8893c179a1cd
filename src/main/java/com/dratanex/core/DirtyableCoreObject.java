package com.dratanex.core;

/**
 * A state object that records its own changes. Setters call dirty(), and AppState.sync() writes
 * only dirty persistent objects, then marks them clean.
 */
public abstract class DirtyableCoreObject extends CoreObject {

    /**
     * Transient, so it is never part of the stored JSON.
     */
    private transient boolean dirty;

    /**
     * Marks the object as changed since it was last stored.
     */
    public void dirty() {
        dirty = true;
    }

    boolean isDirty() {
        return dirty;
    }

    void clean() {
        dirty = false;
    }

}
