package com.belvarex.mobile.db.model;

import com.dratanex.util.LogIt;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.model.RecipeEntry;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Base class for recipe records.
 */
public abstract class RecipeRecord extends BaseRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "servings")
	private float servings;

	/**
	 * Encoded with the item id. The same item id is needed to read the points back in getPoints.
	 */
	@DatabaseField(columnName = "points", dataType = DataType.BYTE_ARRAY)
	private byte[] pointsProxy;

    public RecipeRecord() {
        // Empty
    }

	/**
	 * Constructor parsing JSON web data to recipe database object.
	 * 
	 * @param recipeEntry entity parsed from JSON provided by web services
	 * @param username the current logged in user
	 */
	public RecipeRecord(RecipeEntry recipeEntry, String username) {
		super(username);	
		// Must come before the points are set, because they are encoded with this item id.
		setItemId(recipeEntry.getFoodItem().getId());
		setRecordDate(cleanDate(recipeEntry.getRecordDate()));
		// The entry must carry a points value here, or this line fails.
		pointsProxy = setPointValue(getItemId(), recipeEntry.getPointsValue().getValue());
		servings = recipeEntry.getServingCount();
	}
	
	public float getServings() {
		return servings;
	}
	
	public void setServings(float servings) {
		this.servings = servings;
	}
	
	public void setPoints(int points) {
		pointsProxy = setPointValue(getItemId(), points);
	}
	
	public int getPoints() {
		// Decodes with the current item id. Changing the item id after setPoints leaves the bytes
		// tied to the old one.
		return getPointValue(getItemId(), pointsProxy);
	}
	
	public byte[] getPointsProxy() {
		return pointsProxy;
	}

	public void setPointsProxy(byte[] pointsProxy) {
		this.pointsProxy = pointsProxy;
	}
	
	/**
	 * @return the first-class recipe item of this recipe item (useful to look for its name and its favorite flag)
	 */
	public Recipe getRecipe() {
		try {
			// Queries the database on each call. Returns null when the recipe is not stored or the
			// query fails.
			return WWApplication.getDatabase().getRecipeDao().queryForId(getItemId());
		} catch (SQLException e) {
			LogIt.e(this, "Could not load food: " + getItemId(), e);
			return null;
		}
	}

    /**
     * @return the favorite flag of the underlying first-class recipe item if it exists
     */
	public boolean isFavorite() {
		Recipe recipe = getRecipe();
		// False when the recipe row cannot be loaded.
		return (recipe != null && recipe.isFavorite());
	}

    /**
     * @return the name of the underlying first-class recipe item or null if it does not exist
     */
    public String getName() {
        Recipe recipe = getRecipe();
        return recipe == null ? null : recipe.getName();
    }
}
