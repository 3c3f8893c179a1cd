/*
 * Declares a callback that converts a JSON element into a value of a given type, with a context
 * for nested values.
 */
package com.google.gson_mod;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {

  public T deserialize(JsonElement json, Type typeOfT,
      JsonDeserializationContext context) throws JsonParseException;
}
