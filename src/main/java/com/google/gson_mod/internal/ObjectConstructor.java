/*
 * Declares a no-argument factory whose construct call returns a value of type T.
 */
package com.google.gson_mod.internal;

public interface ObjectConstructor<T> {
  public T construct();
}
