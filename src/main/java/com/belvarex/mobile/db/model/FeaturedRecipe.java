/*
 * Maps one row of the featured_recipe table through ORMLite, read and written by
 * FeaturedRecipeDaoImpl, with the feed's recipe fields as columns. The helpers below query other
 * DAOs through WWApplication.getDatabase(), all keyed by recipeId, so recipeId must be set before
 * any of them gives a meaningful answer. Nothing is cached: each call runs its query again.
 * Ingredient and instruction lookups catch database errors themselves and return an empty list,
 * while isLocal and isFavorite leave error handling to their DAOs.
 */
package com.belvarex.mobile.db.model;

import com.dratanex.util.LogIt;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.dao.impl.FeaturedRecipeDaoImpl;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * A recipe from the featured recipes feed. Its id is the recipe's id in the recipe table, so
 * favorites are those of that recipe. Ingredients and instructions are rows of their own tables,
 * linked by the recipe id.
 */
@DatabaseTable(tableName = "featured_recipe", daoClass = FeaturedRecipeDaoImpl.class)
public class FeaturedRecipe extends BaseModel {

	private static final long serialVersionUID = 1L;

	/**
	 * id = true makes the feed's recipe id the primary key rather than a generated one, so it must
	 * be set before saving, and saving a row with an existing id targets that row.
	 */
	@DatabaseField(columnName = "recipe_id", id = true)
	private long recipeId;

	@DatabaseField(columnName = "title")
	private String title;

	@DatabaseField(columnName = "link")
	private String link;

	@DatabaseField(columnName = "guid")
	private String guid;

	@DatabaseField(columnName = "description")
	private String description;

	@DatabaseField(columnName = "points")
	private int points;

	@DatabaseField(columnName = "servings")
	private float servings;

	/**
	 * Minutes.
	 */
	@DatabaseField(columnName = "prep_time")
	private int prepTime;

	/**
	 * Minutes.
	 */
	@DatabaseField(columnName = "cook_time")
	private int cookTime;

	@DatabaseField(columnName = "difficulty")
	private String difficulty;

	@DatabaseField(columnName = "simply_filling")
	private String simplyFilling;

	@DatabaseField(columnName = "note")
	private String note;

	@DatabaseField(columnName = "small_image_url")
	private String smallImageUrl;

	@DatabaseField(columnName = "medium_image_url")
	private String mediumImageUrl;

	@DatabaseField(columnName = "large_image_url")
	private String largeImageUrl;

	/**
	 * ORMLite builds rows read from the table through this no-argument constructor and then fills
	 * the fields.
	 */
	public FeaturedRecipe() {
	}

	/**
	 * True when the feed's recipe is already stored.
	 */
	public boolean isLocal() {
		// Looked up by recipeId in the DAO on every call, so it follows rows saved or deleted
		// since this object was built.
		return WWApplication.getDatabase().getFeaturedRecipeDao().isLocal(recipeId);
	}

	/**
	 * Queries the database on every call.
	 */
	public boolean isFavorite() {
		return WWApplication.getDatabase().getFavoriteRecipeDao().isFavorite(recipeId);
	}

	/**
	 * Sorted by sequence. A database error gives an empty list.
	 */
	public List<FeaturedRecipeIngredient> getIngredients() {
		try {
			// Ascending by sequence, so the rows come back in the recipe's own order; query() on
			// the where clause runs the whole builder, ordering included.
			return WWApplication.getDatabase().getFeaturedRecipeIngredientDao().queryBuilder()
					.orderBy("sequence", true).where().eq("recipe_id", recipeId).query();
		} catch (SQLException e) {
			// The error is logged and swallowed; a caller cannot tell a failed query from a recipe
			// without ingredients.
			LogIt.e(this, "Could not load ingredients", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Sorted by sequence. A database error gives an empty list.
	 */
	public List<FeaturedRecipeInstruction> getInstructions() {
		try {
			return WWApplication.getDatabase().getFeaturedRecipeInstructionDao().queryBuilder()
					.orderBy("sequence", true).where().eq("recipe_id", recipeId).query();
		} catch (SQLException e) {
			LogIt.e(this, "Could not load instructions", e);
			return Collections.emptyList();
		}
	}

	public long getRecipeId() {
		return recipeId;
	}

	public void setRecipeId(long recipeId) {
		this.recipeId = recipeId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * As text, as every screen shows it.
	 */
	public String getPoints() {
		// The int column becomes its decimal text: 3 gives "3", and an unset value gives "0".
		return String.valueOf(points);
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public float getServings() {
		return servings;
	}

	/**
	 * The int argument widens into the float column, so 4 is stored as 4.0 and this setter can
	 * never store a fraction such as 2.5.
	 */
	public void setServings(int servings) {
		this.servings = servings;
	}

	public int getPrepTime() {
		return prepTime;
	}

	public void setPrepTime(int prepTime) {
		this.prepTime = prepTime;
	}

	public int getCookTime() {
		return cookTime;
	}

	public void setCookTime(int cookTime) {
		this.cookTime = cookTime;
	}

	public String getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(String difficulty) {
		this.difficulty = difficulty;
	}

	public void setSimplyFilling(String simplyFilling) {
		this.simplyFilling = simplyFilling;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public String getMediumImageUrl() {
		return mediumImageUrl;
	}

	public void setMediumImageUrl(String mediumImageUrl) {
		this.mediumImageUrl = mediumImageUrl;
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}
}
