/*
 * Declares a MealItem DAO that lists a meal's items, counts, lists and deletes temporary meal
 * items, and checks local presence by meal and item id.
 */
package com.belvarex.mobile.db.dao;

import com.j256.ormlite.dao.Dao;
import com.belvarex.mobile.db.model.MealItem;

import java.util.List;

public interface MealItemDao extends Dao<MealItem, Long> {
    int getTempMealItemsCount();
    void deleteAllTempMealItems();
    List<MealItem> getMealItems(long mealId);
    List<MealItem> getTempMealItems();
    boolean isLocal(long mealId, long itemId);
}
