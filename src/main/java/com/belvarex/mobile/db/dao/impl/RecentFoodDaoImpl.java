package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.RecentFoodDao;
import com.belvarex.mobile.db.model.RecentFood;

import java.sql.SQLException;

/**
 * Binds the shared recent-items base class to RecentFood rows and defines no extra queries, so all
 * recent-food behavior is inherited.
 */
public class RecentFoodDaoImpl extends BaseRecentDaoImpl<RecentFood>
                               implements RecentFoodDao {

    @SuppressWarnings("unused")
    private static final String TAG = RecentFoodDaoImpl.class.getSimpleName();

    public RecentFoodDaoImpl(ConnectionSource connectionSource) throws SQLException {
        // Passes RecentFood.class up so the base DAO maps the right table.
        super(connectionSource, RecentFood.class);
    }

}
