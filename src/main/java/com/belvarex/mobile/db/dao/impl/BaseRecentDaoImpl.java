/*
 * Implements the recent check shared by the recent-record DAOs: a row counts as recent when its id
 * matches, it belongs to the current user from WWApplication and its status is ACTIVE.
 */
package com.belvarex.mobile.db.dao.impl;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.BaseRecentDao;
import com.belvarex.mobile.db.model.BaseRecord;

import java.sql.SQLException;

public abstract class BaseRecentDaoImpl<T> extends BaseDaoImpl<T, Long> implements BaseRecentDao<T> {
    private static final String TAG = BaseRecentDaoImpl.class.getSimpleName();

    public BaseRecentDaoImpl(ConnectionSource source, Class<T> daoClass) throws SQLException {
        super(source, daoClass);
    }

    @Override
    public boolean isRecent(long recordId) {
        boolean isRecent = false;

        try {
            // Matches the id column, the recent row's own key, rather than an item id; the
            // username is bound through a SelectArg, and a failed query is logged and gives false.
            isRecent = queryBuilder().where()
                    .eq("id", recordId)
                    .and()
                    .eq("username", new SelectArg(WWApplication.getUserState().getUsername()))
                    .and()
                    .eq("status", BaseRecord.Status.ACTIVE.getKey())
                    .countOf() > 0;
        } catch (SQLException e) {
            Log.e(TAG, "isRecent error", e);
        }

        return isRecent;
    }
}
