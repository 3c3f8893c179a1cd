/*
 * Binds the tracked-item data access inherited from BaseTrackedDaoImpl to TrackedFood rows; it
 * declares no queries of its own.
 */
package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.TrackedFoodDao;
import com.belvarex.mobile.db.model.TrackedFood;

import java.sql.SQLException;

public class TrackedFoodDaoImpl extends BaseTrackedDaoImpl<TrackedFood> implements TrackedFoodDao  {
	@SuppressWarnings("unused")
	private static final String TAG = TrackedFoodDaoImpl.class.getSimpleName();

	/**
	 * The entity class chooses the table the inherited methods use.
	 */
	public TrackedFoodDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TrackedFood.class);
    }
}
