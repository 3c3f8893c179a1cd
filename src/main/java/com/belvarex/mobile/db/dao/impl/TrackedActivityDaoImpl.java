/*
 * Looks up a user's active tracked activity for one item on one record date, building on the
 * shared tracked-item base DAO.
 */
package com.belvarex.mobile.db.dao.impl;

import android.util.Log;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.TrackedActivityDao;
import com.belvarex.mobile.db.model.BaseRecord;
import com.belvarex.mobile.db.model.TrackedActivity;

import java.sql.SQLException;

public class TrackedActivityDaoImpl extends BaseTrackedDaoImpl<TrackedActivity> implements TrackedActivityDao  {
    private static final String TAG = TrackedActivityDaoImpl.class.getSimpleName();

    public TrackedActivityDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TrackedActivity.class);
    }
    
    /**
     * Returns the first matching row, or null when none exists or the query fails; the username
     * comes from WWApplication's user state at call time.
     */
    @Override
    public TrackedActivity getFor(long itemId, String date, int uniqueId) {
		TrackedActivity tracked = null;
        try {
        	// SelectArg binds the username as a query parameter instead of placing it in the SQL
        	// text.
        	tracked = queryBuilder().where()
                    .eq("record_date", date)
                    .and().eq("username", new SelectArg(WWApplication.getUserState().getUsername()))
                    .and().eq("item_id", itemId)
                    .and().eq("status", BaseRecord.Status.ACTIVE.getKey())
                    .queryForFirst();
        } catch (SQLException e) {
			Log.e(TAG, "Could not load tracked item", e);
        }
        return tracked;
	}
}
