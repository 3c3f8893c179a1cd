/*
 * Wraps one reflective Field and rejects a null field at construction, so the stored field is
 * never null.
 */
package com.google.gson_mod;

import com.google.gson_mod.internal.$Gson$Preconditions;

import java.lang.reflect.Field;

public final class FieldAttributes {
  private final Field field;

  /**
   * Constructs a new field attributes object.
   *
   */
  public FieldAttributes(Field f) {
    $Gson$Preconditions.checkNotNull(f);
    this.field = f;
  }

}
