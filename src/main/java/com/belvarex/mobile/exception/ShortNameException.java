package com.belvarex.mobile.exception;

/**
 * An exception that will be thrown when a short name is typed.
 */
public class ShortNameException extends Exception {
    /**
     * Fully qualified class name, usable as a logging tag.
     */
    public static final String  TAG = ShortNameException.class.getCanonicalName();
}
