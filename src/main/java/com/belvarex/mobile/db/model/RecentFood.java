/*
 * Persists a recently logged food in the food_item_recent table through ORMLite, with all fields
 * and mapping coming from FoodRecord.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.RecentFoodDaoImpl;
import com.belvarex.mobile.net.model.FoodItemEntry;

import java.io.Serializable;

@DatabaseTable(daoClass = RecentFoodDaoImpl.class, tableName = "food_item_recent")
public class RecentFood extends FoodRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = RecentFood.class.getSimpleName();

    public RecentFood() {
    }

    /**
     * Passes the network entry and the username unchanged to the FoodRecord constructor.
     */
    public RecentFood(FoodItemEntry entry, String username) {
        super(entry, username);
    }
}
