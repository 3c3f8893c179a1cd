/*
 * Reads a tracked meal's item rows for the current user and checks, from the food table, whether
 * the food items behind a meal's positive-id entries all carry indicator 1000.
 */
package com.belvarex.mobile.db.dao.impl;

import android.database.Cursor;

import com.dratanex.util.LogIt;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.TrackedMealItemDao;
import com.belvarex.mobile.db.model.TrackedMealItem;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class TrackedMealItemDaoImpl extends BaseDaoImpl<TrackedMealItem, Long> implements TrackedMealItemDao {

	public TrackedMealItemDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TrackedMealItem.class);
    }
	
	/**
	 * Returns the meal's rows for the current username, refreshing each before return; an
	 * SQLException from the query or any refresh replaces the result with an empty list.
	 */
	@Override
	public List<TrackedMealItem> getMealItems(long mealId) {
		List<TrackedMealItem> items = null;
        try {
        	items = queryBuilder().where()
        			.eq("meal_id", mealId)
        			.and().eq("username", new SelectArg(WWApplication.getUserState().getUsername()))
        			.query();
        	
        	// refresh foreign items
        	for(TrackedMealItem item : items) {
        		item.refresh();
        	}
        	
        } catch (SQLException e) {
        	LogIt.e(this, "Could not load tracked meal items", e);
        	items = Collections.emptyList();
        }
        return items;
	}

    @Override
    public boolean isSimplyFilling(long mealId) {
        Cursor c = null;
        try {
            // Distinct indicators of the meal's food items with item_id above 0: indicators 1000
            // and 1000 give one row and true, 1000 and 0 give two rows and false, no items give no
            // rows and false.
            c = WWApplication.getDatabase().query("select distinct satisfaction_indicator from food_item where food_item_id in (select item_id from meal_item_tracked where meal_id = ? and item_id > 0)", String.valueOf(mealId));
            if(c == null) {
                return false;
            }

            // simply filling only when every food item carries the indicator value 1000
            if(!c.moveToFirst()
                || c.getCount() != 1
                || c.getLong(0) != 1000L) {

                return false;
            }
            return true;
        } finally {
            // Closes the cursor on every return path.
            if(c != null) {
                c.close();
            }
        }
    }
}
