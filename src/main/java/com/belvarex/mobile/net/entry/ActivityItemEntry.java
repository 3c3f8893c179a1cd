package com.belvarex.mobile.net.entry;

/**
 * An activity to track. Duration is the hh:mm:ss text the service expects.
 */
public class ActivityItemEntry extends ItemEntry {

    private static final long serialVersionUID = 1L;

    public String Duration;
    public String Intensity;
    public String Weight;
}
