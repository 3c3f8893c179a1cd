package com.belvarex.mobile.net.entry;

/**
 * A member food to save, with its nutrient values as text.
 */
public class MemberFoodItemEntry extends ItemEntry {

    private static final long serialVersionUID = 1L;

    public String Energy;
    public String Fat;
    public String Fiber;
    public String Carbs;
    public String Protein;
}
