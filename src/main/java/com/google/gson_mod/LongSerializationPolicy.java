package com.google.gson_mod;

/**
 * Policy for {@code Long} and {@code long} serialization.
 */
public enum LongSerializationPolicy {
  /**
   * Constant bodies are empty, so the two policies differ only by identity.
   */
  DEFAULT {},
  STRING {};
};
