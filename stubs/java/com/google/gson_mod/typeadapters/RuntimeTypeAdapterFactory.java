/*
 * Stand-in for com.google.gson_mod.typeadapters.RuntimeTypeAdapterFactory (renamed Gson copy, not in
 * the sources; the served Gson artifact has no such class). Written from its callers: a value of a
 * base type is stored with a field naming its registered subtype, and read back as that subtype.
 */
package com.google.gson_mod.typeadapters;

import com.google.gson_mod.Gson;
import com.google.gson_mod.JsonParseException;
import com.google.gson_mod.TypeAdapter;
import com.google.gson_mod.TypeAdapterFactory;
import com.google.gson_mod.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapts a base type whose values are of registered subtypes. Each value is written as a JSON object
 * whose type field (first) holds the subtype's label, its simple class name; reading picks the
 * subtype by that label.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
  private final Class<?> baseType;
  private final String typeFieldName;
  private final Map<String, Class<?>> labelToSubtype = new HashMap<String, Class<?>>();
  private final Map<Class<?>, String> subtypeToLabel = new HashMap<Class<?>, String>();

  private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
    this.baseType = baseType;
    this.typeFieldName = typeFieldName;
  }

  public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
    return new RuntimeTypeAdapterFactory<T>(baseType, typeFieldName);
  }

  /** Registers a subtype under its simple class name. */
  public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type) {
    String label = type.getSimpleName();
    labelToSubtype.put(label, type);
    subtypeToLabel.put(type, label);
    return this;
  }

  @Override
  public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
    if (type.getRawType() != baseType) {
      return null;
    }
    final TypeAdapter<com.google.gson.JsonElement> trees = gson.getAdapter(com.google.gson.JsonElement.class);
    return new TypeAdapter<R>() {
      @Override
      public void write(com.google.gson.stream.JsonWriter out, R value) throws IOException {
        if (value == null) {
          out.nullValue();
          return;
        }
        Class<R> subtype = (Class<R>) value.getClass();
        String label = subtypeToLabel.get(subtype);
        if (label == null) {
          throw new JsonParseException("unregistered subtype " + subtype.getName() + " of " + baseType.getName());
        }
        com.google.gson.JsonObject fields = gson.getAdapter(subtype).toJsonTree(value).getAsJsonObject();
        com.google.gson.JsonObject tree = new com.google.gson.JsonObject();
        tree.addProperty(typeFieldName, label);
        for (Map.Entry<String, com.google.gson.JsonElement> field : fields.entrySet()) {
          tree.add(field.getKey(), field.getValue());
        }
        trees.write(out, tree);
      }

      @Override
      public R read(com.google.gson.stream.JsonReader in) throws IOException {
        com.google.gson.JsonElement tree = trees.read(in);
        if (tree == null || tree.isJsonNull()) {
          return null;
        }
        com.google.gson.JsonElement label = tree.getAsJsonObject().remove(typeFieldName);
        if (label == null) {
          throw new JsonParseException("no field " + typeFieldName + " to tell the subtype of " + baseType.getName());
        }
        Class<R> subtype = (Class<R>) labelToSubtype.get(label.getAsString());
        if (subtype == null) {
          throw new JsonParseException("unregistered subtype " + label.getAsString() + " of " + baseType.getName());
        }
        return gson.getAdapter(subtype).fromJsonTree(tree);
      }
    };
  }
}
