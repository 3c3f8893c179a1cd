package com.google.gson_mod;

/**
 * Handed to serializers so nested values can use default serialization.
 */
public interface JsonSerializationContext {

  /**
   * Invokes default serialization on the specified object.
   *
   */
  public JsonElement serialize(Object src);


}
