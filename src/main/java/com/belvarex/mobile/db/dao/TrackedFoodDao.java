/*
 * Declares the tracked-records DAO for TrackedFood, with no added methods.
 */
package com.belvarex.mobile.db.dao;

import com.belvarex.mobile.db.model.TrackedFood;

public interface TrackedFoodDao extends BaseTrackedDao<TrackedFood> {
}
