/*
 * Declares the tracked-records DAO for TrackedMeal, adding a tracked check by consumption code,
 * date and time of day.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.TrackedMeal;

public interface TrackedMealDao extends BaseTrackedDao<TrackedMeal> {
    boolean isTracked(String consumptionCode, String date, int timeOfDay);
}
