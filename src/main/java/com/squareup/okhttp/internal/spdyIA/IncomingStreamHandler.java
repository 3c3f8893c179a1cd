/*
 * Declares a callback for incoming streams, plus a shared default implementation that closes each
 * stream it receives instead of handling it.
 */
package com.squareup.okhttp.internal.spdyIA;

import java.io.IOException;

public interface IncomingStreamHandler {

  public static final IncomingStreamHandler REFUSE_INCOMING_STREAMS = new IncomingStreamHandler() {
    @Override
    public void receive(SpdyStream stream) throws IOException {
      stream.close(3);
    }
  };

  public void receive(SpdyStream stream) throws IOException;

}
