/*
 * Persists a recently logged meal in the meal_recent table through ORMLite, with fields and
 * mapping from MealRecord.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.db.dao.impl.RecentMealDaoImpl;
import com.belvarex.mobile.net.model.MealEntry;

import java.io.Serializable;

@DatabaseTable(daoClass = RecentMealDaoImpl.class, tableName = "meal_recent")
public class RecentMeal extends MealRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public RecentMeal() {
    }

    /**
     * Hands the network entry and the username straight to the MealRecord constructor.
     */
    public RecentMeal(MealEntry entry, String username) {
        super(entry, username);
    }

}
