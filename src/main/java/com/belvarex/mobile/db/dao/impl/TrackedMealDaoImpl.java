/*
 * Answers whether the current user has an active tracked entry for a named meal on a date and time
 * of day.
 */
package com.belvarex.mobile.db.dao.impl;

import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.TrackedMealDao;
import com.belvarex.mobile.db.model.TrackedMeal;

import java.sql.SQLException;

public class TrackedMealDaoImpl extends BaseTrackedDaoImpl<TrackedMeal> implements TrackedMealDao  {
    private static final String TAG = TrackedMealDaoImpl.class.getSimpleName();

    public TrackedMealDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TrackedMeal.class);
    }
    
    @Override
    public boolean isTracked(String mealName, String date, int timeOfDay) {
    	boolean tracked = true;
    	
    	try {
    		// Joins tracked rows to meals by item id; since the WHERE clause requires m.meal_name
    		// to equal the argument, rows without a matching meal drop out.
    		final String sql = "select count(*) from meal_tracked t" +
   				" left join meal m" +
				" on t.item_id = m.meal_id" +
				" where t.status = 'A' " +
						"and record_date = ? " +
							"and timeOfDay = ? " +
								"and m.meal_name = ? " +
									"and t.username = ?";
			// Raw arguments are all strings, so timeOfDay 2 is passed as "2"; their order must
			// follow the four placeholders.
			String[] args = new String[] {date, "" + timeOfDay, mealName, WWApplication.getUserState().getUsername()};    		
			tracked = queryRawValue(sql, args) > 0;
    	} catch (SQLException e) {
    		Log.d(TAG, "Could not retrieve tracked status", e);
    		// A failed query reports not tracked.
    		tracked = false;
    	}
    	
		return tracked;
	}
}
