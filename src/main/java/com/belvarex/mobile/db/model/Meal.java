/*
 * Maps one row of the ORMLite table "meal", either loaded by ORMLite through the no-argument
 * constructor or built from a network MealEntry for a given user. Flags are held as Y/N strings or
 * 0/1 ints, and the two point values as byte arrays; the inherited helpers convert them, and the
 * point helpers also take the meal id. The meal's items are loaded lazily from the MealItem DAO
 * and cached until refresh() clears them. Favorite, local and simply-filling status are asked of
 * their DAOs on every call, not stored in the row.
 */
package com.belvarex.mobile.db.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.MealDaoImpl;
import com.belvarex.mobile.net.model.MealEntry;
import com.belvarex.mobile.net.model.PointsValue;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(daoClass = MealDaoImpl.class, tableName = "meal")
public class Meal extends ItemModel implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "meal_id", id = true)
	private long id;

	@DatabaseField(columnName = "meal_name")
	private String name;

	@DatabaseField
	private String note;

	@DatabaseField(columnName = "obsolete_flag")
	private String isObsoleteProxy;

	@DatabaseField(columnName = "is_core")
	private String isCoreProxy;

	@DatabaseField(columnName = "nocount_points", dataType = DataType.BYTE_ARRAY)
	private byte[] noCountPointsProxy;

	@DatabaseField(columnName = "PV2_POINT_VALUE", dataType = DataType.BYTE_ARRAY)
	private byte[] pointsProxy;

	@DatabaseField(columnName = "sequence")
	private long sequence;

	/**
	 * If 1 then this meal has an image.
	 */
	@DatabaseField(columnName = "has_image")
	private int hasImageProxy;

	@DatabaseField(columnName = "SATISFACTION_INDICATOR")
	private int satisfactionIndicator;

	@DatabaseField(columnName = "username")
	private String username;

	private transient List<MealItem> mealItems;

	public Meal() {
	}

	public Meal(MealEntry entry, String foundForUser) {
		id = entry.getFoodItem().getId();
		name = entry.getFoodItem().getName();
		note = entry.getNote();
		// Boolean.parseBoolean gives true only for "true" in any letter case, so null or any other
		// text stores the false form.
		isObsoleteProxy = setYNBoolean(Boolean.parseBoolean(entry.getFoodItem().getIsObsolete()));
		// Unlike the obsolete flag, the core value is copied as received, with no conversion, so
		// isCore() reads the server's text directly.
		isCoreProxy = entry.getFoodItem().getIsCore();
		PointsValue npv = entry.getNoCountPointsValue();
		// A missing points value is stored as an encoded 0 rather than left null, so
		// getNoCountPoints() always has bytes to decode.
		noCountPointsProxy = setPointValue(id, npv != null ? npv.getValue() : 0);
		PointsValue pv = entry.getPointsValue();
		pointsProxy = setPointValue(id, pv != null ? pv.getValue() : 0);
		sequence = entry.getSequenceId();
		hasImageProxy = set01Boolean(Boolean.parseBoolean(entry.getFoodItem().getHasImage()));
		satisfactionIndicator = entry.getFoodItem().getSatisfactionIndicator();

		// Username is kept only for member foods. isMemberFood() tests this field alone, so a null
		// here marks the meal as not a member food.
		username = getTFBoolean(entry.getFoodItem().getIsMemberFood()) ? foundForUser : null;
	}

	@Override
	public void refresh() {
		// Dropping the cached list makes the next getMealItems() call reload the items from the
		// database.
		mealItems = null;
		super.refresh();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * With no items, the meal's own stored points are used. Otherwise the items' points are
	 * summed, except that under food system 16 simply-filling items are skipped. For example,
	 * items worth 3, 2 (simply filling) and 4 give 7 under system 16 and 9 otherwise.
	 */
	public int getIngredientPoints() {
		int points = 0;
		if (getMealItems().isEmpty())
			points = getPoints();
		else {
			for (MealItem item : getMealItems()) {
				// simply filling foods will not contribute points to meal
				if (WWApplication.getMemberUser().getFoodSystem() == 16 && item.isSimplyFilling())
					continue;
				points += item.getPoints();
			}
		}

		return points;
	}

	/**
	 * The items are loaded once by meal id and each is refreshed. Later calls return the same
	 * cached list object until refresh() runs.
	 */
	public List<MealItem> getMealItems() {
		if (mealItems == null) {
			mealItems = WWApplication.getDatabase().getMealItemDao().getMealItems(id);
			for (MealItem i : mealItems) {
				i.refresh();
			}
		}

		return mealItems;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isObsolete() {
		return getYNBoolean(isObsoleteProxy);
	}

	public void setObsolete(boolean isObsolete) {
		this.isObsoleteProxy = setYNBoolean(isObsolete);
	}

	public int getSatisfactionIndicator() {
		return satisfactionIndicator;
	}

	public void setSatisfactionIndicator(int satisfactionIndicator) {
		this.satisfactionIndicator = satisfactionIndicator;
	}

	public String getIsObsoleteProxy() {
		return isObsoleteProxy;
	}

	public void setIsObsoleteProxy(String isObsoleteProxy) {
		this.isObsoleteProxy = isObsoleteProxy;
	}

	public boolean isCore() {
		return getYNBoolean(isCoreProxy);
	}

	public void setIsCore(boolean isCore) {
		this.isCoreProxy = setYNBoolean(isCore);
	}

	public String getIsCoreProxy() {
		return isCoreProxy;
	}

	public void setIsCoreProxy(String isCoreProxy) {
		this.isCoreProxy = isCoreProxy;
	}

	public int getNoCountPoints() {
		// The current id is passed when decoding, so the value is read with whatever id the meal
		// holds at that moment.
		return getPointValue(id, noCountPointsProxy);
	}

	public void setNoCountPoints(int points) {
		this.noCountPointsProxy = setPointValue(id, points);
	}

	public void setPoints(int points) {
		this.pointsProxy = setPointValue(id, points);
	}

	public int getPoints() {
		return getPointValue(id, pointsProxy);
	}

	public byte[] getNoCountPointsProxy() {
		return noCountPointsProxy;
	}

	public void setNoCountPointsProxy(byte[] noCountPointsProxy) {
		this.noCountPointsProxy = noCountPointsProxy;
	}

	public byte[] getPointsProxy() {
		return pointsProxy;
	}

	public void setPointsProxy(byte[] pointsProxy) {
		this.pointsProxy = pointsProxy;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public boolean isExpress() {
		// Negative ids mark express meals.
		return id < 0;
	}

	public boolean isFavorite() {
		// Each call queries the favorite-meal DAO; nothing is cached.
		return WWApplication.getDatabase().getFavoriteMealDao().isFavorite(id);
	}

	public boolean hasImage() {
		return get01Boolean(hasImageProxy);
	}

	public void setHasImage(boolean hasImage) {
		this.hasImageProxy = set01Boolean(hasImage);
	}

	public boolean isLocal() {
		return WWApplication.getDatabase().getMealDao().isLocal(id);
	}

	public boolean isSimplyFilling() {
		return WWApplication.getDatabase().getMealDao().isSimplyFilling(id);
	}

	public boolean isMemberFood() {
		return username != null;
	}
}
