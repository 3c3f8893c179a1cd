package com.belvarex.mobile.exception;

import java.io.IOException;

/**
 * An exception for when a photo can't be saved.
 */
public class PhotoNotSavedException extends IOException {
    public PhotoNotSavedException() {
    }

    public PhotoNotSavedException(IOException ioe) {
        // Only the wrapped exception's toString() text is kept; no cause is attached.
        super(ioe.toString());
    }
}
