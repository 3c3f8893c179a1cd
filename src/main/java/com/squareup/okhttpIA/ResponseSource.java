package com.squareup.okhttpIA;

public enum ResponseSource {
  /** The Response was sourced from the cache. */
  CACHE,

  /** The Response was sourced from both the cache and the network. */
  CONDITIONAL_CACHE,

  /** The Response was sourced from the network. */
  NETWORK;

  /**
   * Only CACHE can be served without opening a connection.
   */
  public boolean requiresConnection() {
    return this == CONDITIONAL_CACHE || this == NETWORK;
  }
}
