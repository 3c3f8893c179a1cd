/*
 * Stand-in for com.google.gson_mod.Gson (the renamed Gson copy's entry class, not in the sources):
 * hands the work on to com.google.gson.Gson of the served Gson, whose classes are final, so it wraps
 * one. Fields named by com.google.gson_mod.annotations.SerializedName take that name; the tree
 * classes and exceptions of this package stand in for the served ones on the way in and out.
 */
package com.google.gson_mod;

import com.google.gson_mod.annotations.SerializedName;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Turns objects into JSON and back.
 */
public final class Gson {
  final com.google.gson.Gson gson;

  /** A Gson with the default configuration. */
  public Gson() {
    this(namingFromAnnotation(new com.google.gson.GsonBuilder()).create());
  }

  Gson(com.google.gson.Gson gson) {
    this.gson = gson;
  }

  /** Lets a field's SerializedName give its JSON name; other fields keep their own names. */
  static com.google.gson.GsonBuilder namingFromAnnotation(com.google.gson.GsonBuilder builder) {
    return builder.setFieldNamingStrategy(new com.google.gson.FieldNamingStrategy() {
      @Override
      public String translateName(Field f) {
        SerializedName name = f.getAnnotation(SerializedName.class);
        return name != null ? name.value() : f.getName();
      }
    });
  }

  /**
   * Reads json as an object of the given class; null or empty text gives null.
   *
   * @throws JsonSyntaxException if json is not valid JSON for that class
   */
  public <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
    try {
      return gson.fromJson(json, classOfT);
    } catch (com.google.gson.JsonSyntaxException e) {
      throw new JsonSyntaxException(e.getMessage(), e);
    } catch (com.google.gson.JsonParseException e) {
      throw new JsonParseException(e.getMessage(), e);
    }
  }

  /** The JSON text of src; a JsonElement is written as the tree it is. */
  public String toJson(Object src) {
    if (src instanceof JsonElement) {
      return gson.toJson(((JsonElement) src).element);
    }
    return gson.toJson(src);
  }

  /** The JSON tree of src. */
  public JsonElement toJsonTree(Object src) {
    return JsonElement.wrap(gson.toJsonTree(src));
  }

  /** The adapter this Gson uses for the given type. */
  public <T> TypeAdapter<T> getAdapter(Class<T> type) {
    final com.google.gson.TypeAdapter<T> adapter = gson.getAdapter(type);
    return new TypeAdapter<T>() {
      @Override
      public void write(com.google.gson.stream.JsonWriter out, T value) throws IOException {
        adapter.write(out, value);
      }

      @Override
      public T read(com.google.gson.stream.JsonReader in) throws IOException {
        return adapter.read(in);
      }
    };
  }
}
