/*
 * Holds the food and recipe entries inside a meal. Both lists are inline, so each entry appears
 * directly as a FoodItemEntry or RecipeEntry child with no wrapper, and either list stays null
 * when absent.
 */
package com.belvarex.mobile.net.model;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The foods and recipes a meal is made of.
 */
@Root(name = "MealEntryItems", strict = false)
public class MealEntryItems implements Serializable {

    private static final long serialVersionUID = 1L;

    @ElementList(inline = true, entry = "FoodItemEntry", required = false)
    public List<FoodItemEntry> FoodItemEntry;

    @ElementList(inline = true, entry = "RecipeEntry", required = false)
    public List<RecipeEntry> RecipeEntry;
}
