/*
 * Stand-in for com.google.gson_mod.JsonParseException (renamed Gson copy, not in the sources).
 */
package com.google.gson_mod;

/**
 * Thrown when JSON cannot be turned into the requested object.
 */
public class JsonParseException extends RuntimeException {

  public JsonParseException(String msg) {
    super(msg);
  }

  public JsonParseException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
