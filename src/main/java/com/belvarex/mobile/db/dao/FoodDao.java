package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.Food;
import com.belvarex.mobile.db.model.Portion;

public interface FoodDao extends BaseItemDao<Food> {
    Portion getDefaultPortion(long foodId);

    /**
     * Finds a previously saved express food by name and image hash.
     */
    Food findExistingExpressFood(String name, byte[] imageHash);

    Food findExistingExpressFood(Food food);
}
