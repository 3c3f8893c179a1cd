package com.belvarex.mobile.net.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * A meal to track or to mark as favourite, with the foods and recipes it is made of.
 */
public class MealItemEntry extends ItemEntry {

    private static final long serialVersionUID = 1L;

    public List<FoodItemEntry> FoodEntries = new ArrayList<FoodItemEntry>();

    public MealItemEntry() {
    }

    /**
     * @param id the meal id
     * @param dirty the DirtyState code as text
     */
    public MealItemEntry(long id, String dirty) {
        Id = id;
        Dirty = dirty;
    }
}
