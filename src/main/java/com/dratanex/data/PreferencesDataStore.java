package com.dratanex.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratanex.core.CoreObject;
import com.dratanex.util.LogIt;
import com.google.gson_mod.Gson;

/**
 * DataStore kept in the app's SharedPreferences: each state object is stored as JSON under its
 * key, with its class name under the key plus CLASS_SUFFIX, so get() knows what to read it as.
 */
public class PreferencesDataStore implements DataStore {

    private static final String PREFERENCES_SUFFIX = ".state";

    private static final String CLASS_SUFFIX = "#class";

    private final SharedPreferences prefs;

    private Gson gson;

    public PreferencesDataStore(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + PREFERENCES_SUFFIX, Context.MODE_PRIVATE);
    }

    /**
     * Subclasses override this to register their own type adapters.
     */
    protected Gson createGson() {
        return new Gson();
    }

    private synchronized Gson getGson() {
        // Created on first use, after the subclass is fully constructed.
        if (gson == null) {
            gson = createGson();
        }
        return gson;
    }

    /**
     * Returns null when nothing is stored under the key, or when the stored JSON no longer reads
     * as its class.
     */
    @Override
    public CoreObject get(String key) {
        String json = prefs.getString(key, null);
        String className = prefs.getString(key + CLASS_SUFFIX, null);
        if (json == null || className == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(className);
            return (CoreObject) getGson().fromJson(json, type);
        } catch (Exception e) {
            LogIt.e(this, e, "Could not read stored state: " + key);
            return null;
        }
    }

    /**
     * Saving null removes the key.
     */
    @Override
    public void save(String key, CoreObject data) {
        SharedPreferences.Editor editor = prefs.edit();
        if (data == null) {
            editor.remove(key);
            editor.remove(key + CLASS_SUFFIX);
        } else {
            editor.putString(key, getGson().toJson(data));
            editor.putString(key + CLASS_SUFFIX, data.getClass().getName());
        }
        editor.commit();
    }

    @Override
    public void clear() {
        prefs.edit().clear().commit();
    }
}
