package com.belvarex.mobile.net.entry;

import java.io.Serializable;

/**
 * Parameters of one tracker or favourite item sent through WWWebServices. The values are kept as
 * the text the request bodies carry. Serializable, because WWUntracked stores pending entries as
 * serialized blobs.
 */
public class ItemEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public long Id;
    public String Name;
    /**
     * Tracker day, yyyy-MM-dd.
     */
    public String Date;
    public int TimeDay;
    /**
     * An entry that names no count is one serving (a queued photo meal sets none).
     */
    public String ServingCount = "1";
    public String Points;
    public boolean IsRecipe;
    public String IsCore;
    public String IsMemberFood;
    public String IsExpress;
    /**
     * The DirtyState code as text: "1" add, "2" update, "3" delete. An entry is an add unless its
     * caller says otherwise (the quick-add screen sets none).
     */
    public String Dirty = "1";
    /**
     * An empty Referrer makes the calls send their default referrer.
     */
    public String Referrer = "";
}
