/*
 * Stand-in for com.google.gson_mod.reflect.TypeToken (renamed Gson copy, not in the sources). The
 * served com.google.gson.reflect.TypeToken only accepts direct subclasses, so this is its own class
 * and hands on to the served one for the raw type.
 */
package com.google.gson_mod.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A full generic type, captured by an anonymous subclass: {@code new TypeToken<List<String>>() {}}.
 */
public class TypeToken<T> {
  private final Type type;
  private final Class<? super T> rawType;

  /** Takes the type from this subclass's type argument. */
  protected TypeToken() {
    Type superclass = getClass().getGenericSuperclass();
    if (!(superclass instanceof ParameterizedType)) {
      throw new IllegalStateException("TypeToken needs a type argument");
    }
    this.type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    this.rawType = (Class<? super T>) com.google.gson.reflect.TypeToken.get(type).getRawType();
  }

  private TypeToken(Type type) {
    this.type = type;
    this.rawType = (Class<? super T>) com.google.gson.reflect.TypeToken.get(type).getRawType();
  }

  public final Class<? super T> getRawType() {
    return rawType;
  }

  public final Type getType() {
    return type;
  }

  public static TypeToken<?> get(Type type) {
    return new TypeToken<Object>(type);
  }
}
