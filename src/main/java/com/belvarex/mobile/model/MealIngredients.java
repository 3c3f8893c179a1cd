/*
 * A dirty-tracking list of meal ingredients backed by an ArrayList; the second constructor starts
 * the list with one ingredient.
 */
package com.belvarex.mobile.model;

import java.util.ArrayList;

public class MealIngredients extends DirtyableCoreList<MealIngredient> {

    public MealIngredients() {
        super(new ArrayList<MealIngredient>());
    }

    public MealIngredients(final MealIngredient ingredient) {
        this();
        add(ingredient);
    }

}
