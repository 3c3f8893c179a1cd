/*
 * Stand-in for com.google.gson_mod.GsonBuilder (renamed Gson copy, not in the sources): configures a
 * com.google.gson.GsonBuilder of the served Gson, handing it the serializers, deserializers and
 * factories of this package wrapped in the served interfaces.
 */
package com.google.gson_mod;

import com.google.gson_mod.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Builds a Gson with a configuration other than the default.
 */
public final class GsonBuilder {
  private final com.google.gson.GsonBuilder builder = Gson.namingFromAnnotation(new com.google.gson.GsonBuilder());

  public GsonBuilder setPrettyPrinting() {
    builder.setPrettyPrinting();
    return this;
  }

  /** Fields with any of these modifiers are left out; this replaces the default (static, transient). */
  public GsonBuilder excludeFieldsWithModifiers(int... modifiers) {
    builder.excludeFieldsWithModifiers(modifiers);
    return this;
  }

  /**
   * Registers a JsonSerializer and/or JsonDeserializer for exactly this type. A side that is not
   * given keeps the default handling.
   */
  public GsonBuilder registerTypeAdapter(Type type, Object typeAdapter) {
    if (typeAdapter instanceof JsonSerializer) {
      builder.registerTypeAdapter(type, new SerializerAdapter<Object>((JsonSerializer<Object>) typeAdapter));
    }
    if (typeAdapter instanceof JsonDeserializer) {
      builder.registerTypeAdapter(type, new DeserializerAdapter<Object>((JsonDeserializer<Object>) typeAdapter));
    }
    return this;
  }

  /** Registers a factory that is asked first for an adapter of each type. */
  public GsonBuilder registerTypeAdapterFactory(final TypeAdapterFactory factory) {
    builder.registerTypeAdapterFactory(new com.google.gson.TypeAdapterFactory() {
      @Override
      public <T> com.google.gson.TypeAdapter<T> create(com.google.gson.Gson gson,
          com.google.gson.reflect.TypeToken<T> type) {
        return factory.create(new Gson(gson), (TypeToken<T>) TypeToken.get(type.getType()));
      }
    });
    return this;
  }

  public Gson create() {
    return new Gson(builder.create());
  }

  private static final class SerializerAdapter<T> implements com.google.gson.JsonSerializer<T> {
    private final JsonSerializer<T> serializer;

    SerializerAdapter(JsonSerializer<T> serializer) {
      this.serializer = serializer;
    }

    @Override
    public com.google.gson.JsonElement serialize(T src, Type typeOfSrc,
        final com.google.gson.JsonSerializationContext context) {
      JsonElement result = serializer.serialize(src, typeOfSrc, new JsonSerializationContext() {
        @Override
        public JsonElement serialize(Object value) {
          return JsonElement.wrap(context.serialize(value));
        }
      });
      return result == null ? com.google.gson.JsonNull.INSTANCE : result.element;
    }
  }

  private static final class DeserializerAdapter<T> implements com.google.gson.JsonDeserializer<T> {
    private final JsonDeserializer<T> deserializer;

    DeserializerAdapter(JsonDeserializer<T> deserializer) {
      this.deserializer = deserializer;
    }

    @Override
    public T deserialize(com.google.gson.JsonElement json, Type typeOfT,
        final com.google.gson.JsonDeserializationContext context) {
      return deserializer.deserialize(JsonElement.wrap(json), typeOfT, new JsonDeserializationContext() {
        @Override
        public <R> R deserialize(JsonElement element, Type type) {
          return context.deserialize(element == null ? null : element.element, type);
        }
      });
    }
  }
}
