/*
 * Stand-in for com.google.gson_mod.JsonArray (renamed Gson copy, not in the sources): hands on to
 * com.google.gson.JsonArray of the served Gson.
 */
package com.google.gson_mod;

/**
 * A JSON array.
 */
public final class JsonArray extends JsonElement {

  JsonArray(com.google.gson.JsonArray array) {
    super(array);
  }

  public int size() {
    return ((com.google.gson.JsonArray) element).size();
  }

  /** The element at index i; throws IndexOutOfBoundsException outside 0 .. size() - 1. */
  public JsonElement get(int i) {
    return wrap(((com.google.gson.JsonArray) element).get(i));
  }
}
