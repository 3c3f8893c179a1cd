package com.belvarex.mobile.net.entry;

/**
 * A food to track or to mark as favourite. ServingSize holds the portion id as text.
 */
public class FoodItemEntry extends ItemEntry {

    private static final long serialVersionUID = 1L;

    public String ServingSize;
    public String ServingSizeText;
    public long portionID;
    public String IsFilling;
    public boolean isSetPoints;
    public boolean isPowerFood;
}
