/*
 * Holds the data shared by tracked meal records: serving count and two point values, stored as
 * byte arrays encoded with the record's item id. The Meal behind a record is looked up by item id
 * on each call. If that lookup fails, callers get null, and the favorite and name accessors turn
 * this into false or null.
 */
package com.belvarex.mobile.db.model;

import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.model.MealEntry;
import com.belvarex.mobile.net.model.PointsValue;

import java.io.Serializable;
import java.sql.SQLException;

public abstract class MealRecord extends BaseRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TAG = MealRecord.class.getSimpleName();

	@DatabaseField(columnName = "servings")
	/** How many servings of this meal record... FLOAT */
	private float servings;

	@DatabaseField(columnName = "points", dataType = DataType.BYTE_ARRAY)
	private byte[] pointsProxy;

	@DatabaseField(columnName = "points_nocount", dataType = DataType.BYTE_ARRAY)
	private byte[] pointsNoCountProxy;

	public MealRecord() {
	}

	public MealRecord(MealEntry entry, String foundForUser) {
		super(foundForUser);

		setItemId(entry.getFoodItem().getId());
		// The entry's date goes through cleanDate before it is stored.
		setRecordDate(cleanDate(entry.getRecordDate()));

		PointsValue pv = entry.getPointsValue();
		// This runs after setItemId, so getItemId() already returns the entry's food id that the
		// encoding uses. A missing points value is stored as 0.
		pointsProxy = setPointValue(getItemId(), pv != null ? pv.getValue() : 0);
		PointsValue npv = entry.getNoCountPointsValue();
		pointsNoCountProxy = setPointValue(getItemId(), npv != null ? npv.getValue() : 0);
		servings = entry.getServingCount();
	}

	public float getServings() {
		return servings;
	}

	public void setServings(float servings) {
		this.servings = servings;
	}

	public void setPoints(int points) {
		this.pointsProxy = setPointValue(getItemId(), points);
	}

	public int getPoints() {
		return getPointValue(getItemId(), pointsProxy);
	}

	public byte[] getPointsProxy() {
		return pointsProxy;
	}

	public void setPointsProxy(byte[] pointsProxy) {
		this.pointsProxy = pointsProxy;
	}

	/**
	 * A SQLException is logged and null is returned, so callers must handle a null Meal, as
	 * isFavorite and getName do.
	 */
	public Meal getMeal() {
    Meal meal = null;
		try {
			meal = WWApplication.getDatabase().getMealDao().queryForId(getItemId());
		} catch (SQLException e) {
			Log.e(TAG, "Could not load food: " + getItemId(), e);
		}
		
		return meal;
	}

	public boolean isFavorite() {
		Meal meal = getMeal();
		// A meal that cannot be loaded counts as not favorite.
		return meal != null && meal.isFavorite();
	}

  public String getName() {
    Meal meal = getMeal();
    return meal == null ? null : meal.getName();
  }
}
