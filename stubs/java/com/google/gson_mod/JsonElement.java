/*
 * Stand-in for com.google.gson_mod.JsonElement (the renamed Gson copy's tree node, not in the sources):
 * a view over a node of the served Gson (com.google.code.gson:gson), whose tree classes are final.
 */
package com.google.gson_mod;

/**
 * A node of a JSON tree: an object, an array, a primitive or null. It wraps the served Gson node, so
 * changes made through either are seen by both.
 */
public abstract class JsonElement {
  final com.google.gson.JsonElement element;

  JsonElement(com.google.gson.JsonElement element) {
    this.element = element;
  }

  /** The node of the right kind for a served Gson node; null stays null. */
  static JsonElement wrap(com.google.gson.JsonElement element) {
    if (element == null) {
      return null;
    } else if (element.isJsonObject()) {
      return new JsonObject(element.getAsJsonObject());
    } else if (element.isJsonArray()) {
      return new JsonArray(element.getAsJsonArray());
    } else if (element.isJsonPrimitive()) {
      return new JsonPrimitive(element.getAsJsonPrimitive());
    }
    return new JsonElement(element) {};
  }

  public String getAsString() {
    return element.getAsString();
  }

  public long getAsLong() {
    return element.getAsLong();
  }

  @Override
  public String toString() {
    return element.toString();
  }
}
