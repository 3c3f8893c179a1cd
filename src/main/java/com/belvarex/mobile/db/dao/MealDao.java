/*
 * Declares the item DAO for Meal records, adding an isSimplyFilling check by meal id.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.Meal;

public interface MealDao extends BaseItemDao<Meal> {
    boolean isSimplyFilling(long mealId);
}
