package com.dratanex.net;

import java.io.IOException;

/**
 * Thrown when the host is unreachable.
 *
 *
 */

public class NoConnectivityException extends IOException {

    /**
     * Also thrown when the server sends no response.
     */
    public NoConnectivityException() {
        super();
    }
}
