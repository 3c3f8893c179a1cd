/*
 * Stores app feature switches as booleans in the private "appFeatures" preferences file, written
 * synchronously with commit.
 */
package com.belvarex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

public class AppFeatures {

    private SharedPreferences prefs;

    public AppFeatures(Context app) {
        prefs = app.getSharedPreferences("appFeatures", Context.MODE_PRIVATE);
    }

    public boolean hasOnlineSearch() {
        // Online search counts as on until a value has been written.
        return prefs.getBoolean("onlineSearch", true);
    }

    public void setHasOnlineSearch(boolean hasFeature) {
        set("onlineSearch", hasFeature);
    }

    private void set(String key, boolean hasFeature) {
        prefs.edit().putBoolean(key, hasFeature).commit();
    }
}
