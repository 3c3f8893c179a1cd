package com.google.gson_mod;

import java.lang.reflect.Field;

/**
 * Maps a Java field to the name it takes in JSON.
 */
public interface FieldNamingStrategy {
  /**
   * Translates the field name into its JSON field name representation.
   *
   * @return the translated field name.
   */
  public String translateName(Field f);
}
