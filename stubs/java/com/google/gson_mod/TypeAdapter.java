/*
 * Stand-in for com.google.gson_mod.TypeAdapter (renamed Gson copy, not in the sources): it is the
 * served Gson's com.google.gson.TypeAdapter, so the served Gson uses the adapters a
 * com.google.gson_mod.TypeAdapterFactory creates as they are.
 */
package com.google.gson_mod;

/**
 * Writes a T to a JSON stream and reads one back.
 */
public abstract class TypeAdapter<T> extends com.google.gson.TypeAdapter<T> {
}
