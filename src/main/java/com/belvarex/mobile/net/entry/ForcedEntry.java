package com.belvarex.mobile.net.entry;

/**
 * Asks for a refresh even when the cached data is still fresh.
 */
public class ForcedEntry {
    public boolean forced;
}
