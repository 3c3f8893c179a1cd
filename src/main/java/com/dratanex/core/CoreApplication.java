/*
 * Creates the single process-wide AppState when the application starts and exposes it through a
 * static getter; the store behind it comes from an overridable factory method.
 */
package com.dratanex.core;

import android.support.multidex.MultiDexApplication;

import com.dratanex.data.PreferencesDataStore;
import com.dratanex.util.LogIt;

public class CoreApplication extends MultiDexApplication {

    private static AppState state;

    public CoreApplication() {
        super();
    }

    @Override
    public void onCreate() {
        LogIt.d(this, "Creating application state");
        // This is the only assignment of state, so getState returns null until onCreate has run.
        state = new AppState(createDataStore());
    }

    protected PreferencesDataStore createDataStore() {
        return new PreferencesDataStore(this);
    }

    /**
     * @return the state
     */
    public static AppState getState() {
        return state;
    }

}
