/*
 * Stand-in for com.google.gson_mod.JsonSyntaxException (renamed Gson copy, not in the sources).
 */
package com.google.gson_mod;

/**
 * Thrown when the text read is not well-formed JSON or does not fit the requested type.
 */
public final class JsonSyntaxException extends JsonParseException {

  public JsonSyntaxException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
