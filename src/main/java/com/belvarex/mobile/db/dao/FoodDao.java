package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.Portion;

public interface FoodDao extends BaseItemDao<Food> {
    Portion getDefaultPortion(long foodId);

    /**
     * Finds a previously saved express food by name and points.
     */
    Food findExistingExpressFood(String name, int points);

    Food findExistingExpressFood(Food food);
}
