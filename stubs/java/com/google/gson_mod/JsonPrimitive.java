/*
 * Stand-in for com.google.gson_mod.JsonPrimitive (renamed Gson copy, not in the sources): hands on to
 * com.google.gson.JsonPrimitive of the served Gson.
 */
package com.google.gson_mod;

/**
 * A JSON string, number or boolean.
 */
public final class JsonPrimitive extends JsonElement {

  public JsonPrimitive(String string) {
    this(new com.google.gson.JsonPrimitive(string));
  }

  JsonPrimitive(com.google.gson.JsonPrimitive primitive) {
    super(primitive);
  }
}
