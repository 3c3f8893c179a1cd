package com.dratanex.core;

/**
 * Base type of every object kept in the application state (see AppState).
 */
public abstract class CoreObject {

    /**
     * Persistent objects are written to the data store by AppState.sync() and read back after a
     * restart. The others live only as long as the process.
     */
    public boolean isPersistent() {
        return false;
    }

}
