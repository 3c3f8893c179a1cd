/*
 * Maps the exercise_tracked table and builds tracked activity entries for the tracker. The static
 * load method rebuilds an entry from one of several sources chosen by the model origin. A tracked
 * origin reads the stored row as it is. Favorite and recent origins copy duration, item id and
 * points onto a new entry. Unsynced and catalog origins derive duration and points, and every
 * entry built this way is dated to today's tracker day. The type field tells device-sourced
 * entries apart, and isNotEditableType groups the three device codes.
 */
package com.belvarex.mobile.db.model;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.TrackedActivityDaoImpl;
import com.belvarex.mobile.model.CardItemActivity;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.model.ActivityEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WWUntracked;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Entry for tracking activities into the WW application.
 */
@DatabaseTable(daoClass = TrackedActivityDaoImpl.class, tableName = "exercise_tracked")
public class TrackedActivity extends ActivityRecord implements MultiAddItem, TrackedItem, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TAG = TrackedActivity.class.getSimpleName();

	/**
	 * Holds one of the ACTIVITY_ constants for device-sourced entries. An entry made with the
	 * no-arg constructor keeps 0, which matches none of them, so it counts as editable.
	 */
	@DatabaseField(columnName = "type")
	private int type;

    public static final int ACTIVITY_FITBIT = 4;
    public static final int ACTIVITY_MONITORING = 5;
    public static final int ACTIVITY_NOT_CONNECTED = 6;

    public TrackedActivity() {
        // Empty
    }

    @Override
    public long setTime(String time) {
        return super.setTime(time);
    }

    /**
     * Helper constructor for tracked activity entries.
     *
     * @param activityEntry associated to the activity item to track
     * @param username logged in user name
     */
    public TrackedActivity(ActivityEntry activityEntry, String username) {
        super(activityEntry, username);
    }

    @Override
	public CardItemActivity getCardItem() {
		return new CardItemActivity(this);
	}

    @Override
	public int getTimeOfDay() {
		return 0;
	}
	
	@Override
	public boolean isAlreadyTracked() {
		// An id above zero marks a stored row. Entries that load builds for non-tracked origins
		// never set an id, so they report themselves as not yet tracked.
		return getId() > 0;
	}

    /**
     * Loads a tracked activity item from a specific record using its id for the given origin
     *
     * @param recordId the id of the record to load
     * @param origin of the tracked item to load (tracked, favorite, etc.)
     * @return the tracked activity or null if it could not be loaded
     */
	public static TrackedActivity load(long recordId, ModelOrigin origin) {
		// Stays null if a SQLException is caught, so callers get null both for a missing row and
		// for a database failure.
		TrackedActivity trackedActivity = null;
		try {
			switch (origin) {
				case TRACKED:
					trackedActivity = WWApplication.getDatabase().getTrackedActivityDao().queryForId(recordId);
					break;
				case FAVORITES:
					FavoriteActivity favoriteActivity = WWApplication.getDatabase().getFavoriteActivityDao()
							.queryForId(recordId);
					if (favoriteActivity == null) {
						return null;
					}
					
					// Only duration, item and points are copied; the favorite's own date is
					// dropped in favour of today's tracker day.
					trackedActivity = new TrackedActivity();
					trackedActivity.setDuration(favoriteActivity.getDuration());
					trackedActivity.setItemId(favoriteActivity.getItemId());
					trackedActivity.setPoints(favoriteActivity.getPoints());
					trackedActivity.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
					break;
				case RECENT:
					RecentActivity recentActivity = WWApplication.getDatabase().getRecentActivityDao().queryForId(recordId);
					if (recentActivity == null) {
						return null;
					}

					trackedActivity = new TrackedActivity();
					trackedActivity.setDuration(recentActivity.getDuration());
					trackedActivity.setItemId(recentActivity.getItemId());
					trackedActivity.setPoints(recentActivity.getPoints());
					trackedActivity.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);
					break;
				case UNSYNCD:
					// The cast fails when the unsynced item is not an ActivityItemEntry; that case
					// is logged and load returns null.
					try {
						ActivityItemEntry activityItemEntry = (ActivityItemEntry) WWUntracked.
								getUnsyncedItem(recordId);
						Activity activity = WWApplication.getDatabase().getActivityDao().
								queryForId(activityItemEntry.Id);
						if (activity == null) {
							Log.e(TAG, "Could not find item " + recordId + " of origin " + origin);
							return null;
						}

						trackedActivity = new TrackedActivity();
						trackedActivity.setItemId(activity.getId());
						trackedActivity.setRecordDate(
                                WWWebServices.getTodayTrackerDay().ApplicableDate);
						// The duration text is converted by Utils and then parsed as an int. A
						// NumberFormatException here is not caught by either handler, so it
						// propagates out of load.
						trackedActivity.setDuration(Integer.parseInt(
								Utils.convertTimeToDurationString(activityItemEntry.Duration)));
						// If the points text does not parse, points stay unset but the entry is
						// still returned.
						try {
							trackedActivity.setPoints(Integer.parseInt(activityItemEntry.Points));
						} catch (NumberFormatException e) {
							Log.e(TAG, "Could not parse serving count: " +
											activityItemEntry.ServingCount);
						}
					} catch (ClassCastException e) {
						Log.e(TAG, "Not a food item entry type for unsynced id " + recordId);
						return null;
					}
					break;
				default:
					Activity activity = WWApplication.getDatabase().getActivityDao().queryForId(recordId);
					if (activity == null) {
						Log.e(TAG, "Could not find item " + recordId + " of origin " + origin);
						return null;
					}

					trackedActivity = new TrackedActivity();
					trackedActivity.setItemId(activity.getId());
					trackedActivity.setRecordDate(WWWebServices.getTodayTrackerDay().ApplicableDate);

					// Favorites reuse the duration saved with the favorite. Other activities take
					// the resource default times 60; a resource value of 30 would give 1800, which
					// getMinutes then reads back for the points calculation.
					if (activity.isFavorite()) {
						trackedActivity.setDuration(WWApplication.getDatabase().getFavoriteActivityDao()
								.getFor(activity.getId()).getDuration());
					} else {
						trackedActivity.setDuration(WWApplication.getInstance()
								.getResources()
								.getInteger(R.integer.default_activity_duration) * 60);
					}
	
					// calculate the points from the member's weight, the duration and the intensity
					trackedActivity.setPoints(Utils.ActivityPointsV2(
                            WWApplication.getMemberUser().getWeight(),
                            trackedActivity.getMinutes(), activity.getIntensityId()));
					break;
			}
		} catch (SQLException e) {
			Log.e(TAG, "Could not load activity item", e);
		}
		return trackedActivity;
	}

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFitbitActivity() {
        return getType() == ACTIVITY_FITBIT;
    }

    public boolean isMonitoringActivity() {
        return getType() == ACTIVITY_MONITORING;
    }

    public boolean isNotConnectedActivity() {
        return getType() == ACTIVITY_NOT_CONNECTED;
    }

    /**
     * True for type codes 4, 5 and 6; any other value, including the default 0, counts as
     * editable.
     */
    public boolean isNotEditableType() {
        return isFitbitActivity() || isMonitoringActivity() || isNotConnectedActivity();
    }
}
