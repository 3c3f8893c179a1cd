/*
 * Stand-in for com.squareup.okhttp.internal.spdyIA.SpdyStream (a renamed class of an old OkHttp, not
 * in the sources; OkHttp 2.7.5 has none). Only IncomingStreamHandler names it, and nothing opens one.
 */
package com.squareup.okhttp.internal.spdyIA;

import java.io.IOException;

/**
 * A stream of a SPDY connection.
 */
public final class SpdyStream {
  private int errorCode = -1;

  /**
   * Closes the stream with the given reset code; a stream already closed keeps its first code.
   */
  public synchronized void close(int rstStatusCode) throws IOException {
    if (errorCode == -1) {
      errorCode = rstStatusCode;
    }
  }
}
