/*
 * Keeps the app's article list in the shared application state, under a key equal to this class's
 * simple name. get() returns the stored list, or creates, registers and returns an empty one.
 * Articles arrive through a Gson deserializer that reads a JSON array into the list, or from JSON
 * files bundled in the "offline_articles" assets folder. shouldReload decides whether to fetch
 * again by comparing today's date stamp with the one saved at the last update.
 */
package com.belvarex.mobile.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dratanex.util.IOUtil;
import com.google.gson_mod.Gson;
import com.google.gson_mod.JsonDeserializationContext;
import com.google.gson_mod.JsonDeserializer;
import com.google.gson_mod.JsonElement;
import com.google.gson_mod.JsonParseException;
import com.google.gson_mod.reflect.TypeToken;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.legacy.WWArticle;
import com.belvarex.mobile.net.WWWebServices;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataArticles extends DirtyableCoreList<WWArticle> {

    public DataArticles(final List<WWArticle> list) {
        // The list is wrapped in a synchronized view, so each single call on it takes a lock while
        // the instance is shared through application state.
        super(Collections.<WWArticle>synchronizedList(list));
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    public void sync() {
        // Stores this instance under the class key, so later get() calls return this same object.
        WWApplication.getState().set(getStateKey(), this);
    }

    public static DataArticles get() {
        final DataArticles stateSet = (DataArticles) WWApplication.getState().get(getStateKey());
        if (stateSet == null) {
            final DataArticles dataArticles = new DataArticles(new ArrayList<WWArticle>());
            dataArticles.sync();
            return dataArticles;
        }
        return stateSet;
    }

    public static JsonDeserializer<DataArticles> getDeserializer() {
        return new JsonDeserializer<DataArticles>() {
            @Override
            public DataArticles deserialize(JsonElement element, Type type,
                                            JsonDeserializationContext context) throws JsonParseException {
                // The TypeToken carries the full ArrayList<WWArticle> type, which erasure would
                // otherwise lose, so each element is built as a WWArticle.
                final List<WWArticle> list = context.deserialize(element,
                        new TypeToken<ArrayList<WWArticle>>() {
                        }.getType());
                return new DataArticles(list);
            }
        };
    }

    public static List<WWArticle> getPreloadedArticles(final Context context) throws IOException {
        // Asset names without a .json suffix are skipped, and each remaining file is parsed as a
        // WWOfflineArticle; a read failure ends the call with IOException.
        final String [] files = context.getAssets().list("offline_articles");
        final List<WWArticle> list = new ArrayList<>(files.length);
        for (final String filename : files) {
            if (filename.endsWith(".json")) {
                list.add(new Gson().fromJson(IOUtil.readAsString(context.getAssets().open("offline_articles"+File.separatorChar+filename)),
                        WWOfflineArticle.class));
            }
        }
        return list;
    }

    public static boolean shouldReload(final Context context) {
        // An empty list always asks for a reload, whatever the saved stamp.
        if (get().isEmpty()) {
            return true;
        }
        final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()+".preferences", Context.MODE_PRIVATE);
        // A missing preference reads as 0. Any difference other than zero, including a negative
        // one, asks for a reload: today's stamp 20 and a saved 19 give a difference of 1, so the
        // list reloads.
        final long dayDiff = WWWebServices.getDateStamp() - preferences.getLong("lastArticlesUpdate", 0);
        Log.i("REFRESH", "rss articles day diff: "+dayDiff);
        return dayDiff != 0;
    }

    private static String getStateKey() {
        return DataArticles.class.getSimpleName();
    }

}
