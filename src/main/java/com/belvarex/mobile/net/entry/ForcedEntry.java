package com.belvarex.mobile.net.entry;

/**
 * Asks for a refresh even when the cached data is still fresh. An ItemEntry, because the refresh sequences hand
 * every entry on as one.
 */
public class ForcedEntry extends ItemEntry {
    public boolean forced;
}
