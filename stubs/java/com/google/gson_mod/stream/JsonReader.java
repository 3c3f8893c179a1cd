/*
 * Stand-in for com.google.gson_mod.stream.JsonReader (renamed Gson copy, not in the sources): the
 * served com.google.gson.stream.JsonReader under this name.
 */
package com.google.gson_mod.stream;

import java.io.Reader;

/**
 * Reads a JSON text token by token.
 */
public class JsonReader extends com.google.gson.stream.JsonReader {

  public JsonReader(Reader in) {
    super(in);
  }
}
