package com.google.gson_mod;

import java.lang.reflect.Type;

/**
 * Handed to deserializers so nested elements can use default deserialization.
 */
public interface JsonDeserializationContext {

  /**
   * Invokes default deserialization on the specified object.
   *
   */
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
