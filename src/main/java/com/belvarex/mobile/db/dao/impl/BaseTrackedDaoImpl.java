/*
 * Implements the lookups of tracked records shared by the tracked DAOs. Queries by date or by item
 * are limited to the current user and to ACTIVE rows, and match the record_date column against the
 * given date string; the today variants take that string from WWWebServices.getTodayTrackerDay().
 * Lookup by id ignores user and status. SQL failures are logged and yield null, false or an empty
 * list.
 */
package com.belvarex.mobile.db.dao.impl;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.BaseTrackedDao;
import com.belvarex.mobile.db.model.BaseRecord;
import com.belvarex.mobile.net.WWWebServices;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public abstract class BaseTrackedDaoImpl<T> extends BaseDaoImpl<T, Long> implements BaseTrackedDao<T> {
    private static final String TAG = BaseTrackedDaoImpl.class.getSimpleName();

    public BaseTrackedDaoImpl(ConnectionSource source, Class<T> daoClass) throws SQLException {
        super(source, daoClass);
    }

    @Override
    public List<T> getFor(String date) {
        List<T> items;
        try {
            // Lists every ACTIVE record this user has on the given date.
            items = queryBuilder().where()
                    .eq("username", new SelectArg(WWApplication.getUserState().getUsername()))
                    .and()
                    .eq("record_date", date)
                    .and()
                    .eq("status", BaseRecord.Status.ACTIVE.getKey())
                    .query();
        } catch (SQLException e) {
            Log.e(TAG, "Could not load tracked items", e);
            // The fallback Collections.emptyList() is immutable, so callers should not modify the
            // returned list.
            items = Collections.emptyList();
        }

        return items;
    }

    @Override
    public T get(long recordId) {
        T item = null;
        try {
            // A primary-key lookup with no user or status filter; it is null when no row has this
            // id or on error.
            item = queryForId(recordId);
        } catch (SQLException e) {
            Log.e(TAG, "Could not load tracked item", e);
        }
        return item;
    }

    @Override
    public boolean isTracked(long itemId, String date, int timeOfDay) {
        boolean isTracked = false;
        try {
            // All five conditions must hold: date, user, item, timeOfDay and ACTIVE status. For
            // example, the same item logged at a different time of day on that date does not
            // count.
            isTracked = queryBuilder().where()
                    .eq("record_date", date)
                    .and()
                    .eq("username", new SelectArg(WWApplication.getUserState().getUsername()))
                    .and()
                    .eq("item_id", itemId)
                    .and()
                    .eq("timeOfDay", timeOfDay)
                    .and()
                    .eq("status", BaseRecord.Status.ACTIVE.getKey())
                    .countOf() > 0;
        } catch (SQLException e) {
            Log.e(TAG, "Could not check tracked status", e);
        }

        return isTracked;
    }

    @Override
    public boolean isTrackedToday(long itemId, int timeOfDay) {
        // Equals isTracked with today's short date from WWWebServices.
        return isTracked(itemId, WWWebServices.getTodayTrackerDay().getShortDate(), timeOfDay);
    }

    @Override
    public T getFor(long itemId, String date, int timeOfDay) {
        T item = null;
        try {
            // Uses the same filter as isTracked but returns the first matching row, or null when
            // none matches or the query fails; no order is set, so which of several matches comes
            // first is not fixed.
            item = queryBuilder().where()
                    .eq("record_date", date)
                    .and()
                    .eq("username", new SelectArg(WWApplication.getUserState().getUsername()))
                    .and()
                    .eq("item_id", itemId)
                    .and()
                    .eq("timeOfDay", timeOfDay)
                    .and()
                    .eq("status", BaseRecord.Status.ACTIVE.getKey())
                    .queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "Could not load tracked item", e);
        }

        return item;
    }

    @Override
    public T getForToday(long itemId, int timeOfDay) {
        // Delegates to getFor with today's short date from WWWebServices.
        return getFor(itemId, WWWebServices.getTodayTrackerDay().getShortDate(), timeOfDay);
    }
}
