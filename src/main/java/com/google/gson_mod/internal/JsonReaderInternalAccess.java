/*
 * Exposes one reader operation through a mutable static INSTANCE, which stays null until some code
 * assigns it.
 */
package com.google.gson_mod.internal;

import com.google.gson_mod.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {
  public static JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
