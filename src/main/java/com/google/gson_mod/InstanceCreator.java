/*
 * Declares a callback that returns an instance for a given reflective type.
 */
package com.google.gson_mod;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {

  public T createInstance(Type type);

}
