package com.dratanex.net;

import java.io.IOException;

/**
 * Thrown when device does not have connectivity.
 *
 *
 */

public class NoConnectionException extends IOException {

    /**
     * Also thrown for socket failures during a request.
     */
    public NoConnectionException() {
        super();
    }
}
