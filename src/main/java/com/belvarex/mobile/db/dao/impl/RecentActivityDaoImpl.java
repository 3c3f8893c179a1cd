package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.RecentActivityDao;
import com.belvarex.mobile.db.model.RecentActivity;

import java.sql.SQLException;

/**
 * Binds the shared recent-items base class to RecentActivity rows and adds no queries of its own,
 * so all recent-activity behavior comes from the base class.
 */
public class RecentActivityDaoImpl extends BaseRecentDaoImpl<RecentActivity>
                                    implements RecentActivityDao {

    @SuppressWarnings("unused")
    private static final String TAG =  RecentActivityDaoImpl.class.getSimpleName();

    public RecentActivityDaoImpl(ConnectionSource connectionSource) throws SQLException {
        // Passes the model class up so the base DAO maps RecentActivity rows.
        super(connectionSource, RecentActivity.class);
    }
}
