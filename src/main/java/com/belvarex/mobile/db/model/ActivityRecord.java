/*
 * Base for a logged or saved activity, holding a duration in seconds and points stored as an
 * encoded byte column. It is filled from a network ActivityEntry, and it finds its Activity by
 * looking up the item id in the activity DAO, so the name and favorite status come from that
 * lookup.
 */
package com.belvarex.mobile.db.model;

import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.model.ActivityEntry;

import java.io.Serializable;
import java.sql.SQLException;

public abstract class ActivityRecord extends BaseRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = ActivityRecord.class.getSimpleName();

	@DatabaseField(columnName = "duration")
	private long duration;

	@DatabaseField(columnName = "points", dataType = DataType.BYTE_ARRAY)
	private byte[] pointsProxy;

	public ActivityRecord() {

	}

	public ActivityRecord(ActivityEntry entry, String username) {
		super(username);
		// The item id is set before setPoints because the points bytes are produced with the item
		// id as input; getPoints reads them back with whatever id is current then.
		setItemId(entry.getActivityItem().getId());
		setRecordDate(cleanDate(entry.getRecordDate()));
		this.duration = setTime(entry.getDuration());
		setPoints(entry.getPointsValue().getValue());
	}

	public Activity getActivity() {
		Activity activity;
		try {
			// A new query runs on every call, and isFavorite and getName each make one; a
			// SQLException is logged and yields null, so isFavorite gives false and getName gives
			// null.
			activity = WWApplication.getDatabase().getActivityDao().queryForId(getItemId());
		} catch (SQLException e) {
			Log.e(TAG, "Could not load food: " + getItemId(), e);
			activity = null;
		}
		return activity;
	}

	public boolean isFavorite() {
		Activity activity = getActivity();
		return (activity != null && activity.isFavorite());
	}

	public String getName() {
		Activity activity = getActivity();
		return (activity == null ? null : activity.getName());
	}

	public long getMinutes() {
		// Integer division truncates, so a duration of 150 seconds gives 2 minutes.
		return duration / 60;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getPoints() {
		return getPointValue(getItemId(), pointsProxy);
	}

	public void setPoints(int points) {
		this.pointsProxy = setPointValue(getItemId(), points);
	}

	public byte[] getPointsProxy() {
		return pointsProxy;
	}

	public void setPointsProxy(byte[] pointsProxy) {
		this.pointsProxy = pointsProxy;
	}

}
