package com.belvarex.mobile.db.dao.impl;

import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.db.dao.RecentMealDao;
import com.belvarex.mobile.db.model.RecentMeal;

import java.sql.SQLException;

/**
 * Binds the shared recent-items base class to RecentMeal rows and defines no queries of its own,
 * so all recent-meal behavior is inherited.
 */
public class RecentMealDaoImpl extends BaseRecentDaoImpl<RecentMeal>
                                implements RecentMealDao {

    @SuppressWarnings("unused")
    private static final String TAG =  RecentMealDaoImpl.class.getSimpleName();

    public RecentMealDaoImpl(final ConnectionSource connectionSource) throws SQLException {
        // Passes RecentMeal.class up so the base DAO works on recent meal rows.
        super(connectionSource, RecentMeal.class);
    }

}
