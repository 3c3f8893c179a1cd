/*
 * An IOException subtype built only from a message string; it adds no fields or behaviour of its
 * own.
 */
package com.google.gson_mod.stream;

import java.io.IOException;

public final class MalformedJsonException extends IOException {
  public MalformedJsonException(String msg) {
    super(msg);
  }

}
