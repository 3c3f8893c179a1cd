package com.belvarex.mobile.net.model;

import com.google.gson_mod.Gson;
import com.google.gson_mod.GsonBuilder;

import java.io.Serializable;

/**
 * Base of the models that are also kept, or sent, as JSON. Field names are the JSON keys.
 */
public abstract class JsonModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A null json gives null.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    /**
     * @param pretty true for indented output, false for a single line
     */
    public String toJson(boolean pretty) {
        GsonBuilder builder = new GsonBuilder();
        if (pretty) {
            builder.setPrettyPrinting();
        }
        return builder.create().toJson(this);
    }
}
