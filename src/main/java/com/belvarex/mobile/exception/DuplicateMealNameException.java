package com.belvarex.mobile.exception;

/**
 * An exception that will be thrown when checking what previous meal name was and its the same as the new name typed.
 */
public class DuplicateMealNameException extends Exception {
    /**
     * Fully qualified class name, usable as a logging tag.
     */
    public static final String TAG = DuplicateMealNameException.class.getCanonicalName();

    public DuplicateMealNameException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * This form leaves the detail message null.
     */
    public DuplicateMealNameException() {
    }
}
