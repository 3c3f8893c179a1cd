/*
 * Stand-in for com.google.gson_mod.internal.$Gson$Preconditions (renamed Gson copy, not in the
 * sources): hands on to the served com.google.gson.internal.$Gson$Preconditions.
 */
package com.google.gson_mod.internal;

/**
 * Argument checks.
 */
public final class $Gson$Preconditions {
  private $Gson$Preconditions() {
  }

  /** Returns obj; throws NullPointerException when it is null. */
  public static <T> T checkNotNull(T obj) {
    return com.google.gson.internal.$Gson$Preconditions.checkNotNull(obj);
  }
}
