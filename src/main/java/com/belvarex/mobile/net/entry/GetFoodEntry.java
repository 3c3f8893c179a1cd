package com.belvarex.mobile.net.entry;

/**
 * Search criteria of the member food request. The flags are the strings "true"/"false";
 * ResultOffset and MaxRecords must be integer strings, and paging starts at offset 0. An ItemEntry,
 * as the refresh sequences hand every entry on as one.
 */
public class GetFoodEntry extends ItemEntry {
    public String QueryFood;
    public String QueryMeal;
    public String QueryRecipe;
    public String SearchOptions = "";
    public String LastUpdateDate;
    public String MaxRecords;
    public String ResultOffset = "0";
}
