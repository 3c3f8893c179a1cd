/*
 * Declares a factory that returns a type adapter for a type token, given the Gson instance.
 */
package com.google.gson_mod;

import com.google.gson_mod.reflect.TypeToken;

public interface TypeAdapterFactory {
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
