/*
 * Stand-in for com.google.gson_mod.JsonObject (renamed Gson copy, not in the sources): hands on to
 * com.google.gson.JsonObject of the served Gson.
 */
package com.google.gson_mod;

/**
 * A JSON object: named members in insertion order.
 */
public final class JsonObject extends JsonElement {

  public JsonObject() {
    this(new com.google.gson.JsonObject());
  }

  JsonObject(com.google.gson.JsonObject object) {
    super(object);
  }

  /** Adds a member, replacing one of the same name; a null value is stored as JSON null. */
  public void add(String property, JsonElement value) {
    ((com.google.gson.JsonObject) element).add(property, value == null ? null : value.element);
  }

  /** The member of that name, or null if there is none. */
  public JsonElement get(String memberName) {
    return wrap(((com.google.gson.JsonObject) element).get(memberName));
  }
}
