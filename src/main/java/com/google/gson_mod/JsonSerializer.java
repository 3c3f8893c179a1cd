/*
 * Declares a callback that converts a typed value into a JSON element, with a context for nested
 * values.
 */
package com.google.gson_mod;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {

  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
